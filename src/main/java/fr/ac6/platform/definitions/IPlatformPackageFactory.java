package fr.ac6.platform.definitions;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.RawPlatformPackage;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Makes the packages of a package type.
 */
public interface IPlatformPackageFactory {

	public IPlatformPackage createPlatformPackage(String name, String version, String revision);

	public IPlatformPackage convertIntoPlatformPackage(RawPlatformPackage rawPkg);

	public void setPlatform(PlatformProject platform);

	/**
	 * Imports the fetched source of the package as a workspace project named after its id.
	 * 
	 * @return the project, or null on failure
	 */
	public IProject importAsIProject(IPlatformPackage pkg, IProgressMonitor monitor);
}
