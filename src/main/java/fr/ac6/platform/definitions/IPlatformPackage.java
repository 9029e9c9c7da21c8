/*
 * Extends the buildable contract with what describes one platform package: a settable id plus
 * revision, category and type, where its sources come from, its architecture, its setting stores,
 * and its resource and patch files. Packages can be ordered through Comparable and redeclare
 * equals. Dependencies are held as IPackageDependency objects that can be replaced, removed one at
 * a time or defaulted through applyDefaultDependency, while getRequiredPackagesList yields the
 * required packages themselves as a set.
 */
package fr.ac6.platform.definitions;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.packages.IPlatformPackageType;
import fr.ac6.platform.core.settings.SettingStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public interface IPlatformPackage extends IPlatformBuildable, Comparable<IPlatformPackage> {

	/**
	 * String values for the kind of source location, covering local folder, local archive, remote
	 * archive, git and svn.
	 */
	public final static String LOCATION_LOCAL_FOLDER = "local_folder";

	public final static String LOCATION_LOCAL_ARCHIVE = "local_archive";

	public final static String LOCATION_REMOTE_ARCHIVE = "remote_archive";

	public final static String LOCATION_GIT = "git";

	public final static String LOCATION_SVN = "svn";

	/**
	 * Separators and "none" placeholders named for the version and revision parts of a package id.
	 */
	public final static String ID_VERSION_SEPARATOR = "_";

	public final static String ID_VERSION_NONE = "none";

	public final static String ID_REV_SEPARATOR = "-";

	public final static String ID_REV_NONE = "none";

	/**
	 * Architecture strings for target, native, or all.
	 */
	public final static String ARCH_TARGET = "target";

	public final static String ARCH_NATIVE = "native";

	public final static String ARCH_ALL = "all";

	@Override
	public String getId();

	/**
	 * Unlike IPlatformBuildable, a package's id can be set.
	 */
	public void setId(String id);

	@Override
	public String getName();

	@Override
	public void setName(String name);

	@Override
	public String getVersion();

	@Override
	public void setVersion(String version);

	public String getRevision();

	public void setRevision(String revision);

	@Override
	public String getDescription();

	@Override
	public void setDescription(String description);

	public String getCategory();

	public void setCategory(String category);

	public String getTypeId();

	public void setTypeId(String typeId);

	public IPlatformPackageType getType();

	public String getSourceLocationType();

	public void setSourceLocationType(String type);

	/**
	 * Can be an URI, an archive file path, etc.
	 */
	public String getSourceLocation();

	public void setSourceLocation(String location);

	public boolean isInWorkspace();

	public String getArch();

	public void setArch(String arch);

	public String getArchSettingId();

	public void setNative(boolean isNative);

	public boolean isNative();

	public SettingStore getDynamicSettingStore();

	public SettingStore getSettingStore();

	public void setSettingStore(SettingStore store);

	public boolean usePlatformSetting();

	public void setUsePlatformSetting(boolean flag);

	/**
	 * Each resource and patch lookup takes a PlatformProject, and patches can also be set directly
	 * as a list.
	 */
	public File getResourcesFolder(PlatformProject defaultProject);

	public File[] getResources(PlatformProject defaultProject);

	public File getPatchesFolder(PlatformProject defaultProject);

	public File[] getPatches(PlatformProject defaultProject);

	public void setPatches(ArrayList<File> patches);

	public Set<IPlatformPackage> getRequiredPackagesList();

	public Set<IPackageDependency> getDependencies();

	public void setDependencies(Set<IPackageDependency> dependencies);

	public void removeDependency(IPackageDependency dep);

	public String getSubPackageFullName(String subPkgName);

	public void applyDefaultDependency();

	@Override
	public boolean equals(Object obj);

}
