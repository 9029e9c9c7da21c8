/*
 * Holds the state of one platform project: name, version, description, download location,
 * toolchain prefix, a sorted set of package ids, configurations, user variables, the build graph
 * and the linked Eclipse project. Folder getters resolve paths under the Eclipse project and
 * create the install, sysroots, target sysroot, native sysroot and native bin folders on demand,
 * printing any failure and still returning the handle. getInternalEnvVars rebuilds the internal
 * variables from the workspace, the project and these folders on each call. getPlatformEnvp merges
 * them with the user variables, and evalValue expands references with that merged map. The
 * internal variables dereference the Eclipse project, so setIProject must run before
 * getInternalEnvVars, getPlatformEnvp, evalValue or getDownloadDirectory.
 */
package fr.ac6.platform.core;

import fr.ac6.linux.utils.LinuxUtils;
import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.core.settings.Setting;
import fr.ac6.platform.core.settings.VariablesHelper;
import fr.ac6.platform.core.settings.arch.IArchSetting;
import fr.ac6.platform.definitions.IPlatformConfiguration;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.definitions.IPlatformProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class PlatformProject implements IPlatformProject
{
	/**Name and version of the platform */
	private String name;
	private String version;

	/** brief description */
	private String description;
	
	/** download location for the  packages */
	private String downloadLocation;
	
	/**toolchain prefix */
	private String targetTriplet;
	/**
	 * Id of all packages to Download, Build & Install.
	 */
	private TreeSet<String> listPackages = new TreeSet<String>(); 
	
	/**
	 * getConfiguration looks this list up by language id and appends to it; setListConfigurations
	 * stores the caller's list by reference, so later appends land in that list.
	 */
	private ArrayList<IPlatformConfiguration> listConfigurations = new ArrayList<>();
	
	/**
	 * User defined variables and their values
	 */
	private Map<String, ISetting> userEnvVars = new TreeMap<String,ISetting> ();
	
	/** the build graph of the project */
	private BuildStepsGraph buildGraph = new BuildStepsGraph();
	
	/** the Eclipse project associated to the current platform project */
	private IProject project;
	

	public PlatformProject()
	{

	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public void setVersion(String version)
	{
		this.version = version;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String getId()
	{
		// Only surrounding whitespace is trimmed and each single space becomes a dash, so name "
		// My  Board " with version "1.0" gives "My--Board_1.0"; a null name throws here.
		return getName().trim().replaceAll(" ", "-") 
				+ "_" 
				+ getVersion(); 
	}
	
	@Override
	public Set<String> getListPackages()
	{
		// Returns the live set, which addPackage and removePackage mutate directly, so callers see
		// ids in sorted order.
		return listPackages;
	}
	
	@Override
	public void setListPackages(Set<String> listPackages)
	{
		// Copies into a new TreeSet, so later changes to the argument are not seen here and
		// duplicate ids collapse.
		this.listPackages = new TreeSet<String> (listPackages);
	}

	@Override
	public ArrayList<IPlatformConfiguration> getListConfigurations()
	{
		return listConfigurations;
	}

	@Override
	public void setListConfigurations(ArrayList<IPlatformConfiguration> listConfigurations)
	{
		this.listConfigurations = listConfigurations;
	}


	/**
	 * Returns the configuration with the given id, creating and adding it when missing.
	 */
	public IPlatformConfiguration getConfiguration(String configId)
	{
		// Linear scan in which the first configuration whose language id equals configId wins.
		for (Iterator<IPlatformConfiguration> iterator = getListConfigurations().iterator(); iterator.hasNext();) {
			IPlatformConfiguration conf = iterator.next();
			if(conf.getPackageLangId().equals(configId)){
				return conf;
			}
		}
		// A lookup with an unknown id adds a new configuration, so the next call with the same id
		// returns this same object.
		IPlatformConfiguration conf = new PlatformConfiguration(configId);
		getListConfigurations().add(conf);
		return conf;
	}
	
	@Override
	public BuildStepsGraph getBuildStepsGraph()
	{
		return buildGraph;
	}
	
	@Override
	public void setBuildStepsGraph(BuildStepsGraph graph)
	{
		buildGraph = graph;
	}
	
	
	@Override
	public String getDownloadLocation()
	{
		return downloadLocation;
	}
	
	public File getDownloadDirectory()
	{
		// The location is expanded through evalValue, so a value such as "${WORKSPACE_LOC}/dl"
		// resolves against the merged variables.
		return new File(evalValue(getDownloadLocation()));
	}
	
	@Override
	public void setDownloadLocation(String downloadLocation)
	{
		this.downloadLocation = downloadLocation;
	}
	
	@Override
	public String getTargetTriplet()
	{
		return targetTriplet;
	}
	
	@Override
	public void setTargetTriplet(String targetTriplet)
	{
		this.targetTriplet = targetTriplet;
	}
	
	/**
	 * Internal environment variables.
	 * They are mostly targeted at the platform and package scripts.
	 */
	@Override
	public SortedMap<String, ISetting> getInternalEnvVars()
	{
		// Keys are ordered case-insensitively, so two keys differing only in case would share one
		// entry; a new map is built on every call.
		SortedMap<String, ISetting> envVars = new TreeMap<String, ISetting>(String.CASE_INSENSITIVE_ORDER);
		
		/* The name of the Eclipse project of the platform */
		envVars.put("PLATFORM_NAME", new Setting("PLATFORM_NAME", 
				this.getIProject().getName(), 
				"internal"));
		
		/* The location of the current workspace. */
		envVars.put("WORKSPACE_LOC", new Setting("WORKSPACE_LOC", 
				PlatformPlugin.getWorkspace().getRoot().getLocation().toOSString(), 
				"internal"));
		
		/* The location of the Eclipse project of the platform */
		envVars.put("PLATFORM_LOC", new Setting("PLATFORM_LOC",
				this.getIProject().getLocation().toOSString(),
				"internal"));
		
		// Holds the raw, unexpanded download location, unlike getDownloadDirectory, which expands
		// it.
		envVars.put("DOWNLOAD_LOC", new Setting("DOWNLOAD_LOC",
				this.getDownloadLocation(),
				"internal"));
		
		/* The location of the resources folder of the Eclipse project of the platform */
		envVars.put("PLATFORM_RESOURCES_LOC", new Setting("PLATFORM_RESOURCES_LOC",
				this.getIProject().getFolder("resources").getLocation().toOSString(),
				"internal"));

		
		// SYSROOT_LOC and TARGET_SYSROOT_LOC name the same folder; resolving it can create folders
		// and add the target configuration to the list.
		envVars.put("SYSROOT_LOC", new Setting("SYSROOT_LOC",
				this.getTargetSysrootIFolder().getLocation().toOSString(),
				"internal"));
		
		envVars.put("TARGET_SYSROOT_LOC", new Setting("TARGET_SYSROOT_LOC",
				this.getTargetSysrootIFolder().getLocation().toOSString(),
				"internal"));
		
		
		envVars.put("NATIVE_SYSROOT_LOC", new Setting("NATIVE_SYSROOT_LOC",
				this.getNativeSysrootIFolder().getLocation().toOSString(),
				"internal"));
		
		/* CPU Cores */
		envVars.put("CORE_COUNT", new Setting("CORE_COUNT",
				String.valueOf(Runtime.getRuntime().availableProcessors()),
				"internal"));
		
		
		// Taken from the target triplet field, which may still be null if it was never set.
		envVars.put("CROSS_PREFIX", new Setting("CROSS_PREFIX",
				this.getTargetTriplet(),
				"internal"));


		envVars.put("script_lib_dir", new Setting("script_lib_dir",
				LinuxUtils.getInternalScriptsLoc().getAbsolutePath(),
				"internal"));
		
		
		// The arch option values come from IArchSetting constants and are the same for every
		// project.
		envVars.put("arch_gcc_options", new Setting("arch_gcc_options",
				IArchSetting.ARCH_GCC_OPTIONS_VALUE,
				"internal"));

		envVars.put("arch_gPP_options", new Setting("arch_gPP_options",
				IArchSetting.ARCH_GPP_OPTIONS_VALUE,
				"internal"));
		
		
		envVars.put("arch_ld_options", new Setting("arch_ld_options",
				IArchSetting.ARCH_LD_OPTIONS_VALUE,
				"internal"));

		
		envVars.put("arch_as_options", new Setting("arch_as_options",
				IArchSetting.ARCH_AS_OPTIONS_VALUE,
				"internal"));
		
		return envVars;
	}
	
	@Override
	public Map<String, ISetting> getEnvVars()
	{
		return userEnvVars;
	}
	
	@Override
	public void setEnvVars(Map<String, ISetting> envVars)
	{
		// Stored by reference, so the caller's map and getEnvVars share one object.
		this.userEnvVars = envVars;
	}
	
	@Override
	public IProject getIProject()
	{
		return this.project;
	}
	
	@Override
	public void setIProject(IProject project)
	{
		this.project = project;
	}
	
	public void removePackage(String pkgid)
	{
		// Removing an id that is absent leaves the set unchanged.
		getListPackages().remove(pkgid);
	}
	

	public void removePackages(String[] listPkgids)
	{
		// Ids that are not present are ignored; each listed id that is present is removed.
		getListPackages().removeAll(Arrays.asList(listPkgids));
	}
	
	public void addPackage(String pkgid)
	{
		// Adding an id that is already present has no effect, since the list is a set.
		getListPackages().add(pkgid);
	}
	
	@Override
	public IFolder getGlobalScriptsIFolder()
	{
		return getIProject().getFolder("scripts");
	}
	
	@Override
	public IFolder getMetadataIFolder(IPlatformPackage pkg)
	{
		return PlatformManager.getMetadataIFolder(this, pkg);
	}
	
	@Override
	public IFolder getBuildStepsIFolder(IPlatformPackage pkg)
	{
		// Build steps live in a "buildsteps" folder under the package metadata folder, with
		// scripts in its "scripts" subfolder.
		return getMetadataIFolder(pkg).getFolder("buildsteps");
	}
		
	@Override
	public IFolder getBuildStepsScriptsIFolder(IPlatformPackage pkg)
	{
		return getBuildStepsIFolder(pkg).getFolder("scripts");
	}
	
	public  void applyDefaultDependency()
	{
	}

	/**
	 * Returns the buildstep script file, or null when no script name is given.
	 */
	@Override
	public IFile getLocalScript(String scriptName, IPlatformPackage pkg)
	{
		// A null or empty name gives null; otherwise a handle is returned whether or not the file
		// exists.
		IFile scriptFile = null;
		if (scriptName != null && !scriptName.isEmpty())
		{
			scriptFile = getBuildStepsScriptsIFolder(pkg).getFile(scriptName);
		}
		
		return scriptFile;
	}
	
	/**
	 * Check if a script exists in buildstep folder
	 */
	public boolean isLocalScript(String scriptName, IPlatformPackage pkg)
	{
		IFile scriptFile = getLocalScript(scriptName,pkg);
		// False for a null or empty name and for a script file not present in the workspace.
		return scriptFile != null && scriptFile.exists();
	}
	
	@Override
	public String getInternalInstallLoc()
	{
		return null;
	}
	
	public IFolder getInstallIFolder()
	{
		// Created with force and local flags, then refreshed one level deep; on a CoreException
		// the trace is printed and the handle may point to a folder that does not exist.
		IFolder installFolder = getIProject().getFolder("install");
		
		if (!installFolder.exists())
		{
			try
			{
				installFolder.create(true, true, null);
				installFolder.refreshLocal(IResource.DEPTH_ONE, null);
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
		}

		return installFolder;
	}
	
	@Override
	public IFolder getSysrootsIFolder()
	{
		// The other sysroot getters build on this one, so the parent folder is created before any
		// child folder is created.
		IFolder sysrootsFolder = getIProject().getFolder("sysroots");
		if (!sysrootsFolder.exists())
		{
			try
			{
				sysrootsFolder.create(true, true, null);
				sysrootsFolder.refreshLocal(IResource.DEPTH_ONE, null);
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
		}

		return sysrootsFolder;
	}
	
	@Override
	public IFolder getTargetSysrootIFolder()
	{
		// The folder is named after arch_compiler_prefix in the target arch configuration; a
		// missing or empty prefix falls back to "target", so an unset prefix gives
		// sysroots/target.
		String targetFolderName = getConfiguration("fr.ac6.platform.arch.target.settings") .getSettingStore().getValue("arch_compiler_prefix");
		if(targetFolderName== null || targetFolderName.isEmpty())
		{
			targetFolderName = "target";
		}
		IFolder sysrootFolder = getSysrootsIFolder().getFolder(targetFolderName);
		if (!sysrootFolder.exists())
		{
			try
			{
				sysrootFolder.create(true, true, null);
				sysrootFolder.refreshLocal(IResource.DEPTH_ONE, null);
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
		}

		return sysrootFolder;
	}
	
	@Override
	public IFolder getNativeSysrootIFolder()
	{
		// The native sysroot always lives at the fixed path sysroots/native.
		IFolder sysrootFolder = getSysrootsIFolder().getFolder("native");
		
		if (!sysrootFolder.exists())
		{
			try
			{
				sysrootFolder.create(true, true, null);
				sysrootFolder.refreshLocal(IResource.DEPTH_ONE, null);
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
		}

		return sysrootFolder;
	}
	
	public IFolder getNativeBinIFolder()
	{
		IFolder binFolder = getNativeSysrootIFolder().getFolder("bin");
		
		// Unlike the other getters, creation is skipped when the Eclipse project does not exist,
		// and the handle is returned uncreated.
		if (getIProject().exists() && !binFolder.exists())
		{
			try
			{
				binFolder.create(true, true, null);
				binFolder.refreshLocal(IResource.DEPTH_ONE, null);
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
		}
		return binFolder;
	}
	public Map<String, String> getPlatformEnvp() {
		// Internal values go in first and user values second, so a user variable with exactly the
		// same key, such as CORE_COUNT=2, overrides the detected core count.
		Map<String, String> map = new HashMap<String, String>();
		Map<String, ISetting> mapInternalSettings = getInternalEnvVars();
		for (String key: mapInternalSettings.keySet()) {
			map.put(key, mapInternalSettings.get(key).getValue());
		}
		Map<String, ISetting> mapSettings = getEnvVars();
		for (String key: mapSettings.keySet()) {
			map.put(key, mapSettings.get(key).getValue());
		}
		
		return map;
	}
	
	// Replace all textual representations of environment variables by their values
	// Take the values in the internal settings & the user settings
	public String evalValue(String input) {
		// Each call rebuilds the full variable map and can create the sysroot folders as a side
		// effect.
		return VariablesHelper.evalValue(input, getPlatformEnvp());
	}

	@Override
	public String toString()
	{
		// Gives, for example, "Platform : Demo - v1.0" followed by a newline and the description.
		return "Platform : " + getName() + " - v" + getVersion() + "\n" + getDescription();
	}
}
