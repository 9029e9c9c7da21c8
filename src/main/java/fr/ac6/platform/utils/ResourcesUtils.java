/*
 * Locates a package's patches and resources folders inside its metadata folder and lists their
 * files in sorted order.
 */
package fr.ac6.platform.utils;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.definitions.IPlatformPackage;

import java.io.File;
import java.util.Arrays;

/**
 * The patches and resources folders of a package, in its metadata folder.
 */
public class ResourcesUtils {

	public static File getPackagePatchesFolder(PlatformProject platform, IPlatformPackage pkg) {
		// Only the path is built; the folder may not exist.
		return new File(PlatformManager.getMetadataFolder(platform, pkg), "patches");
	}

	public static File getPackageResourcesFolder(PlatformProject platform, IPlatformPackage pkg) {
		return new File(PlatformManager.getMetadataFolder(platform, pkg), "resources");
	}

	/**
	 * @return the patches in name order, or an empty array
	 */
	public static File[] getListPatches(PlatformProject platform, IPlatformPackage pkg) {
		return getListFiles(getPackagePatchesFolder(platform, pkg));
	}

	public static File[] getListResources(PlatformProject platform, IPlatformPackage pkg) {
		return getListFiles(getPackageResourcesFolder(platform, pkg));
	}

	private static File[] getListFiles(File folder) {
		// listFiles gives null when the folder is missing, is not a directory, or cannot be read.
		File[] files = folder.listFiles();
		if (files == null) {
			// An empty array, so callers can loop without a null check.
			return new File[0];
		}
		// File sorts by its pathname text, not by number. For example, "0002-a.patch" comes before
		// "0010-b.patch", but "10.patch" comes before "2.patch", so zero-padded names keep the
		// order intended.
		Arrays.sort(files);
		return files;
	}
}
