/*
 * Holds a package's manifest data as plain mutable fields: identity and version, a type id, the
 * source's kind and location, two flags, its settings, its dependencies and its build steps graph.
 * Every field starts null or false and changes only through its setter, with no checks. The
 * getters return the stored objects themselves, so a caller that changes the returned set, store
 * or graph changes this object.
 */
package fr.ac6.platform.core;

import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.settings.SettingStore;

import java.util.Set;

/**
 * A package as read from its manifest, before its type's factory turns it into a package.
 */
public class RawPlatformPackage {

	private String id;
	private String name;
	private String version;
	private String revision;
	/**
	 * Id of a package type; PlatformCore.getPlatformPackageType returns null when no type has this
	 * id.
	 */
	private String typeId;
	private String sourceType;
	private String sourceLocation;
	/**
	 * Read through usePlatformSetting() rather than a get or is accessor.
	 */
	private boolean usePlatformSetting;
	private boolean isNative;
	private SettingStore settingStore;
	/**
	 * Null until setDependencies is called; the set passed in is stored as is.
	 */
	private Set<IPackageDependency> dependencies;
	/**
	 * Likewise stored as given, so a graph left unset stays null.
	 */
	private BuildStepsGraph buildStepsGraph;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceLocation() {
		return sourceLocation;
	}

	public void setSourceLocation(String sourceLocation) {
		this.sourceLocation = sourceLocation;
	}

	public boolean usePlatformSetting() {
		return usePlatformSetting;
	}

	public void setUsePlatformSetting(boolean usePlatformSetting) {
		this.usePlatformSetting = usePlatformSetting;
	}

	public boolean isNative() {
		return isNative;
	}

	public void setNative(boolean isNative) {
		this.isNative = isNative;
	}

	public SettingStore getSettingStore() {
		return settingStore;
	}

	public void setSettingStore(SettingStore settingStore) {
		this.settingStore = settingStore;
	}

	public Set<IPackageDependency> getDependencies() {
		return dependencies;
	}

	public void setDependencies(Set<IPackageDependency> dependencies) {
		this.dependencies = dependencies;
	}

	public BuildStepsGraph getBuildStepsGraph() {
		return buildStepsGraph;
	}

	public void setBuildStepsGraph(BuildStepsGraph buildStepsGraph) {
		this.buildStepsGraph = buildStepsGraph;
	}
}
