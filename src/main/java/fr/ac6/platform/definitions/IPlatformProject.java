/*
 * Exposes one platform: the package ids it holds, its configurations, its download location,
 * target triplet, variables, and the workspace folders and scripts of the platform and of each
 * package.
 */
package fr.ac6.platform.definitions;

import fr.ac6.platform.core.settings.ISetting;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

/**
 * A platform: its packages, configurations, variables and folders.
 */
public interface IPlatformProject extends IPlatformBuildable {

	/**
	 * Package ids rather than package objects; the manifest parser adds one per package element
	 * and writes one back for each.
	 */
	public Set<String> getListPackages();

	public void setListPackages(Set<String> listPackages);

	public ArrayList<IPlatformConfiguration> getListConfigurations();

	public void setListConfigurations(ArrayList<IPlatformConfiguration> listConfigurations);

	public String getDownloadLocation();

	public void setDownloadLocation(String downloadLocation);

	public String getTargetTriplet();

	public void setTargetTriplet(String targetTriplet);

	public SortedMap<String, ISetting> getInternalEnvVars();

	/**
	 * Only a Map with no promised order, unlike the sorted internal variables; the manifest's
	 * variables element is read into and written from this map.
	 */
	public Map<String, ISetting> getEnvVars();

	public void setEnvVars(Map<String, ISetting> envVars);

	public IFolder getGlobalScriptsIFolder();

	public IFolder getMetadataIFolder(IPlatformPackage pkg);

	public IFolder getBuildStepsIFolder(IPlatformPackage pkg);

	public IFolder getBuildStepsScriptsIFolder(IPlatformPackage pkg);

	public IFile getLocalScript(String scriptName, IPlatformPackage pkg);

	public IFolder getSysrootsIFolder();

	public IFolder getTargetSysrootIFolder();

	public IFolder getNativeSysrootIFolder();
}
