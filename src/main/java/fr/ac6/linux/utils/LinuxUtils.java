package fr.ac6.linux.utils;

import fr.ac6.platform.PlatformPlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;

public class LinuxUtils {

	/**
	 * @return the folder of the plug-in's internal scripts, extracted from the bundle if needed
	 */
	public static File getInternalScriptsLoc() {
		try {
			return new File(FileLocator.toFileURL(PlatformPlugin.getDefault().getBundle().getEntry("scripts")).getPath());
		} catch (IOException e) {
			PlatformPlugin.logException(e, "Internal scripts", "Cannot find the internal scripts");
			return null;
		}
	}
}
