/*
 * Builds the packages of one package type and imports a package's fetched source into the
 * workspace. Eclipse makes an instance per type entry of plugin.xml and calls
 * setInitializationData, which records the type id that new packages get. setPlatform must be
 * called before importAsIProject, which looks for the source in that platform's download
 * directory, copies a folder or unpacks an archive into the project, then refreshes it.
 */
package fr.ac6.platform.core.packages;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.RawPlatformPackage;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.definitions.IPlatformPackageFactory;
import fr.ac6.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The factory of the package types of plugin.xml. Each type gets its own instance, which knows the
 * type id.
 */
public class PlatformPackageFactory implements IPlatformPackageFactory, IExecutableExtension {

	private String typeId;

	private PlatformProject platform;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		typeId = config.getAttribute("id");
	}

	@Override
	public IPlatformPackage createPlatformPackage(String name, String version, String revision) {
		return new PlatformPackage(typeId, name, version, revision);
	}

	@Override
	public IPlatformPackage convertIntoPlatformPackage(RawPlatformPackage rawPkg) {
		return new PlatformPackage(rawPkg);
	}

	@Override
	public void setPlatform(PlatformProject platform) {
		this.platform = platform;
	}

	/**
	 * Copies the fetched folder, or extracts the fetched archive, of the download directory into
	 * the project.
	 */
	@Override
	public IProject importAsIProject(IPlatformPackage pkg, IProgressMonitor monitor) {
		IProject project = pkg.getIProject();
		// The source is looked up by the file name of the source location alone, e.g. a location
		// ending in foo-1.0.tar.gz gives [download directory]/foo-1.0.tar.gz.
		File src = new File(platform.getDownloadDirectory(), FileUtils.getFileName(pkg.getSourceLocation()));
		try {
			if (!project.exists()) {
				project.create(monitor);
			}
			project.open(monitor);
			Path dest = project.getLocation().toFile().toPath();
			if (src.isDirectory()) {
				// Files.walk also yields the source folder itself, which relativizes to the empty
				// path and so maps to the project root; the try block closes the stream.
				try (Stream<Path> paths = Files.walk(src.toPath())) {
					for (Path path : (Iterable<Path>) paths::iterator) {
						Path target = dest.resolve(src.toPath().relativize(path).toString());
						if (Files.isDirectory(path)) {
							Files.createDirectories(target);
						} else if (!path.getFileName().toString().equals(".project")) {
							Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			} else if (src.isFile()) {
				// --strip-components=1 drops the archive's top folder, so foo-1.0/src/a.c lands at
				// [project]/src/a.c.
				Process process = new ProcessBuilder("tar", "-xf", src.getAbsolutePath(), "-C", dest.toString(),
						"--strip-components=1").inheritIO().start();
				if (process.waitFor() != 0) {
					// A failed extraction returns null but leaves the project created and open.
					return null;
				}
			} else {
				return null;
			}
			// The files were written outside the workspace API, so this refresh makes them visible
			// as resources.
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			return project;
		} catch (CoreException | IOException | InterruptedException e) {
			PlatformPlugin.logException(e, "Import error", "Cannot import " + pkg.getId() + " as a project");
			return null;
		}
	}
}
