/*
 * Base implementation of a platform package. It holds identity, with an id built as
 * name_version-revision, plus source location, native flag, settings, dependencies, patches and a
 * build steps graph of tasks. Constructors either build these from "none" placeholders and default
 * settings or take them from a RawPlatformPackage, pointing its tasks at the new package. The
 * Eclipse project and other packages are looked up on demand, by id and through PlatformManager;
 * applyDefaultDependency and removeDependency use these lookups to add or cut edges to dependency
 * tasks. Equality, hashing and ordering use only the id.
 */
package fr.ac6.platform.core.packages;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformCore;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.RawPlatformPackage;
import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.buildsteps.tasks.BuildLabelTask;
import fr.ac6.platform.core.buildsteps.tasks.IConfigureTask;
import fr.ac6.platform.core.buildsteps.tasks.IPopulateSysrootTask;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.core.buildsteps.tasks.TaskFactory;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.settings.SettingStore;
import fr.ac6.platform.core.settings.VariablesHelper;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.utils.ResourcesUtils;
import fr.ac6.platform.utils.SplitUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;

public abstract  class AbstractPlatformPackage implements IPlatformPackage {

	/** unique id of the package */
	private String id;

	/** name of the package */
	private String name;

	/** version of the package */
	private String version;

	/** revision of the package */
	private String revision;

	/** a description */
	private String description;

	/**
	 * The category of the package
	 */
	private String category;

	/** Id of the type of package */
	private String typeId;

	/** location of the sources */
	private String sourceLocation;

	/** type of the source location */
	private String sourceLocationType;

	/** build arch of the package */
	private String arch;

	/**
	 * The settings of the package
	 */
	private SettingStore settingStore;

	/** dependencies of the package */
	private Set<IPackageDependency> listDependencies;

	/** True if the package uses the platform settings */
	private boolean usePlatformSetting;

	/** True if the package has to be used with the build arch(i.e. native package), false otherwise */
	private boolean isNative;

	/** Graph of tasks to build this package */
	private BuildStepsGraph buildStepsGraph;

	/** The ordered list of patch files */
	private ArrayList<File> listPatchFile;

	/** The default global settings added to every new package */
	public static final Map<String, String> mapDefaultGlobalSettings = new HashMap<>();

	/**
	 * Constructor (only name provided)
	 * @param name
	 */
	public AbstractPlatformPackage(String name){
		super();
		// The id follows name_version-revision, so a package named foo gets the id "foo_none-none"
		// here.
		this.setId(name + "_" + "none" + "-" + "none");
		this.setName(name);
		this.setVersion("none");
		this.setRevision("none");
		this.setUsePlatformSetting(true);
		this.setSettingStore(new SettingStore());
		// A TreeSet without a comparator needs IPackageDependency elements that are Comparable;
		// otherwise inserting one throws ClassCastException.
		this.setDependencies(new TreeSet<IPackageDependency>());
		this.setBuildStepsGraph(new BuildStepsGraph());
		// This call must follow setSettingStore and setName, because setDefaultSetting writes into
		// the store and derives the split settings from the name. mapDefaultGlobalSettings is
		// static and shared, so its entries reach only packages constructed after they are added.
		this.setDefaultSetting(AbstractPlatformPackage.mapDefaultGlobalSettings);
		setNative(false);
	}

	/**
	 * Constructor (name + version)
	 * @param name
	 * @param version
	 */
	public AbstractPlatformPackage(String name, String version){
		super();

		// A null or empty version becomes "none", so name foo with version "" yields
		// "foo_none-none", the same id as the name-only constructor.
		if(version == null || version.isEmpty()){
			version = "none";
		}

		this.setId(name + "_" + version + "-" + "none");
		this.setName(name);
		this.setVersion(version);
		this.setRevision("none");
		this.setUsePlatformSetting(true);
		this.setSettingStore(new SettingStore());
		this.setDependencies(new TreeSet<IPackageDependency>());
		this.setBuildStepsGraph(new BuildStepsGraph());
		this.setDefaultSetting(AbstractPlatformPackage.mapDefaultGlobalSettings);
		setNative(false);
	}

	/**
	 * Constructor (name + version + rev)
	 * @param name
	 * @param version
	 * @param rev
	 */
	public AbstractPlatformPackage(String name, String version, String rev){
		super();

		if(version == null || version.isEmpty()){
			version = "none";
		}

		// The revision gets the same treatment as the version: ("foo", "1.2", null) yields the id
		// "foo_1.2-none".
		if(rev == null || rev.isEmpty()){
			rev = "none";
		}

		this.setId(name + "_" + version + "-" + rev);
		this.setName(name);
		this.setVersion(version);
		this.setRevision(rev);
		this.setUsePlatformSetting(true);
		this.setSettingStore(new SettingStore());
		this.setDependencies(new TreeSet<IPackageDependency>());
		this.setBuildStepsGraph(new BuildStepsGraph());
		this.setDefaultSetting(AbstractPlatformPackage.mapDefaultGlobalSettings);
		setNative(false);
	}

	/**
	 * Constructor (from a RawPackage)
	 * @param rawPkg
	 */
	public AbstractPlatformPackage(RawPlatformPackage rawPkg){
		// Unlike the other constructors, this one calls neither setDefaultSetting nor
		// mapDefaultGlobalSettings. It uses the raw package's setting store and dependency set as
		// they are.
		super();
		this.setId(rawPkg.getId());
		this.setName(rawPkg.getName());
		this.setVersion(rawPkg.getVersion());
		this.setRevision(rawPkg.getRevision());
		this.setTypeId(rawPkg.getTypeId());
		this.setSourceLocationType(rawPkg.getSourceType());
		this.setSourceLocation(rawPkg.getSourceLocation());
		this.setUsePlatformSetting(rawPkg.usePlatformSetting());
		this.setSettingStore(rawPkg.getSettingStore());
		this.setDependencies(rawPkg.getDependencies());
		setNative(rawPkg.isNative());

		//Graph of tasks
		BuildStepsGraph graph = rawPkg.getBuildStepsGraph();

		if(graph != null){
			// Each task is pointed at this package, so the tasks resolve their package through the
			// new object. A missing graph is replaced by an empty one, so the package starts with
			// a non-null graph.
			for(ITask t : graph.getListTasks()){
				t.setPackage(this);
			}
		}else{
			graph = new BuildStepsGraph();
		}

		this.setBuildStepsGraph(graph);
	}


	/**
	 * @see IPlatformPackage#getId()
	 */
	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * @see IPlatformPackage#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * @see IPlatformPackage#getVersion()
	 */
	@Override
	public String getVersion() {
		return this.version;
	}

	/**
	 * @see IPlatformPackage#getRevision()
	 */
	@Override
	public String getRevision() {
		return this.revision;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getCategory() {
		return this.category;
	}

	@Override
	public void setCategory(String category) {
		this.category = category;
	}


	// ************* TYPE *****************

	/**
	 * @see IPlatformPackage#getTypeId()
	 */
	@Override
	public String getTypeId() {
		return this.typeId;
	}

	/**
	 * @see IPlatformPackage#getType()
	 */
	@Override
	public IPlatformPackageType getType() {
		// The type is resolved through PlatformCore from the type id on every call; nothing is
		// cached here.
		return PlatformCore.getDefault().getPlatformPackageType(this.getTypeId());
	}
	// ************************************

	// ************* SOURCES *****************
	/**
	 * @see IPlatformPackage#getSourceLocationType()
	 */
	@Override
	public String getSourceLocationType() {
		return this.sourceLocationType;
	}

	/**
	 * @see IPlatformPackage#getSourceLocation()
	 */
	@Override
	public String getSourceLocation(){
		return this.sourceLocation;
	}
	// ****************************************

	/**
	 * @see IPlatformPackage#isInWorkspace()
	 */
	@Override
	public boolean isInWorkspace(){
		// This is true only if a workspace project named after the id exists; see getIProject.
		return this.getIProject().exists();
	}

	@Override
	public String getArch() {
		return this.arch;
	}

	@Override
	public void setArch(String arch) {
		this.arch = arch;
	}

	/**
	 * @see IPlatformPackage#isNative()
	 */
	@Override
	public boolean isNative() {
		return this.isNative;
	}

	/**
	 * @see IPlatformPackage#setNative(boolean)
	 */
	@Override
	public void setNative(boolean isNative){
		this.isNative = isNative;
	}

	/**
	 * @see IPlatformPackage#getArchSettingId()
	 */
	@Override
	public String getArchSettingId() {
		// The native flag selects which architecture settings group applies: native packages use
		// the native one, all others the target one.
		if(this.isNative)
			return "fr.ac6.platform.arch.native.settings";
		else
			return "fr.ac6.platform.arch.target.settings";
	}

	/**
	 * @see IPlatformPackage#getSettingStore()
	 */
	@Override
	public SettingStore getSettingStore(){
		return this.settingStore;
	}

	/**
	 * @see IPlatformPackage#setSettingStore(SettingStore)
	 */
	@Override
	public void setSettingStore(SettingStore settingStore){
		this.settingStore = settingStore;
	}

	@Override
	public Set<IPackageDependency> getDependencies() {
		return listDependencies;
	}

	@Override
	public void setDependencies(Set<IPackageDependency> listDependencies){
		this.listDependencies = listDependencies;
	}

	@Override
	public Set<IPlatformPackage> getRequiredPackagesList(){

		// A HashSet keeps one entry per package, since equality is by id.
		Set<IPlatformPackage> listRequiredPackages = new HashSet<>();
		// Dependencies whose id resolves to no known package are skipped, so the result can hold
		// fewer entries than the dependency set.
		for(IPackageDependency pkgDep : getDependencies()){
			IPlatformPackage pkg = PlatformManager.getDefault().getPackageFromId(pkgDep.getPackageId());

			if(pkg != null){
				listRequiredPackages.add(pkg);
			}
		}

		return listRequiredPackages;
	}

	@Override
	public void removeDependency(IPackageDependency dependency) {
		// Edges to the dependency's tasks are removed first. If the package cannot be resolved,
		// only the dependency entry is removed and any such edges stay in the graph.
		IPlatformPackage pkg = PlatformManager.getDefault().getPackageFromId(dependency.getPackageId());
		if (pkg != null)
			removeTaskDependencies(pkg);

		listDependencies.remove(dependency);
	}

	/**
	 * @param pkg
	 */
	private void removeTaskDependencies(IPlatformPackage pkg) {
		// Every task of the other package is detached from this package's graph, whatever
		// dependency type created the edge.
		for (ITask task : pkg.getBuildStepsGraph().getListTasks()) {
			getBuildStepsGraph().removeAllDependencyEdgesTo(task);
		}
	}

	/**
	 * @see IPlatformPackage#setId(String)
	 */
	@Override
	public void setId(String id){
		this.id = id;
	}

	/**
	 * @see IPlatformPackage#setName(String)
	 */
	@Override
	public void setName(String name){
		this.name = name;
	}

	/**
	 * @see IPlatformPackage#setVersion(String)
	 */
	@Override
	public void setVersion(String version){
		this.version = version;
	}
	/**
	 * @see IPlatformPackage#setRevision(String)
	 */
	@Override
	public void setRevision(String revision){
		this.revision = revision;
	}

	/**
	 * @see IPlatformPackage#setTypeId(String)
	 */
	@Override
	public void setTypeId(String typeId){
		this.typeId = typeId;
	}

	/**
	 * @see IPlatformPackage#setSourceLocationType(String)
	 */
	@Override
	public void setSourceLocationType(String sourceLocationType){
		this.sourceLocationType = sourceLocationType;
	}

	/**
	 * @see IPlatformPackage#setSourceLocation(String)
	 */
	@Override
	public void setSourceLocation(String sourceLocation){
		this.sourceLocation = sourceLocation;
	}
	// ******************** PATCHES **********************

	/**
	 * @see IPlatformPackage#getPatchesFolder(PlatformProject)
	 */
	@Override
	public File getPatchesFolder(PlatformProject platform) {
		return ResourcesUtils.getPackagePatchesFolder(platform, this);
	}

	/**
	 * @see IPlatformPackage#getPatches(PlatformProject)
	 */
	@Override
	public File[] getPatches(PlatformProject platform) {
		return ResourcesUtils.getListPatches(platform, this);
	}

	/**
	 * This returns the list set through setPatches, which stays null until it is set. Unlike
	 * getPatches(PlatformProject), it does not read the patches folder.
	 */
	public ArrayList<File> getPatches() {
		return listPatchFile;
	}

	/**
	 * @see IPlatformPackage#setPatches(ArrayList<File>)
	 */
	@Override
	public void setPatches(ArrayList<File> listPatchFile) {
		this.listPatchFile = listPatchFile;
	}

	// ******************** TASKS **********************

	/**
	 * @see IPlatformPackage#getBuildStepsGraph()
	 */
	@Override
	public BuildStepsGraph getBuildStepsGraph(){
		return this.buildStepsGraph;
	}

	/**
	 * @see IPlatformPackage#setBuildStepsGraph(BuildStepsGraph)
	 */
	@Override
	public void setBuildStepsGraph(BuildStepsGraph graph){
		this.buildStepsGraph = graph;
	}

	// ******************** RESOURCES **********************



	@Override
	public boolean usePlatformSetting() {
		return this.usePlatformSetting;
	}

	@Override
	public void setUsePlatformSetting(boolean usePlatformSetting) {
		this.usePlatformSetting = usePlatformSetting;
	}

	@Override
	public void setIProject(IProject project) {
		//DO NOTHING, IPROJECT IS NOT REFERENCED
	}

	@Override
	public IProject getIProject() {
		// The project is looked up by id on each call, so changing the id through setId changes
		// which project is returned.
		return PlatformPlugin.getWorkspace().getRoot().getProject(this.getId());
	}

	@Override
	public File getResourcesFolder(PlatformProject platform){
		return ResourcesUtils.getPackageResourcesFolder(platform, this);
	}

	@Override
	public File[] getResources(PlatformProject platform){
		return ResourcesUtils.getListResources(platform, this);
	}


	/**
	 * Generate the build steps graph of this package considering the specified list of tasks
	 * @param listTaskIds
	 */
	protected void generateTaskSequence(String listTaskIds[]){

		// All ids are resolved before the graph is touched, so an unresolvable id leaves the graph
		// unchanged.
		ArrayList<ITask> taskSequence = new ArrayList<ITask>();

		// Get all Tasks from ID
		for (int i=0;i<listTaskIds.length;i++){
			// A task already in the graph under this super id is reused; only when none exists is
			// a new internal task created through TaskFactory.
			ITask curTask = this.getBuildStepsGraph().getTaskFromSuperId(listTaskIds[i]);

			if (curTask == null){
				curTask = TaskFactory.createNewInternalTask(null, this, listTaskIds[i]);
			}

			if (curTask != null){
				taskSequence.add(curTask);
			}else{
				// If any id yields no task, the method returns without adding any task of the
				// sequence, including those already resolved.
				return;
			}
		}

		// Add all tasks to build steps graph
		for (int i=0;i<taskSequence.size();i++){
			// Each task is chained to its predecessor: for ids A, B, C, B is made to run after A
			// and C after B, which gives a linear order.
			getBuildStepsGraph().addTask(taskSequence.get(i));

			// craft the dep:
			if((i > 0) && (taskSequence.get(i - 1) != null)){
				// Current task needs previous task(can not execute current task before previous task)
				this.getBuildStepsGraph().addTaskBefore(taskSequence.get(i), taskSequence.get(i-1));
			}
		}
	}

	/**
	 * Return the store containing dynamic setting
	 * (values which are evaluated from other variables)
	 * @return
	 */
	@Override
	public SettingStore getDynamicSettingStore(){
		// A fresh store is built on every call, so its values reflect the current name, version,
		// revision, id, native flag and source location.
		SettingStore store = new SettingStore();
		store.addNewSetting("PACKAGE_NAME", "PACKAGE_NAME", this.getName(), "internal");
		store.addNewSetting("PACKAGE_VERSION", "PACKAGE_VERSION", this.getVersion(), "internal");
		store.addNewSetting("PACKAGE_REV", "PACKAGE_REV", this.getRevision(), "internal");
		store.addNewSetting("PACKAGE_ID", "PACKAGE_ID", this.getId(), "internal");

		if(!this.isNative()){
			// A target package stores a reference to the evaluated arch_triplet variable rather
			// than its value; a native package stores the literal "native".
			store.addNewSetting("PACKAGE_ARCH", "PACKAGE_ARCH", VariablesHelper.getEvalVarName("arch_triplet"), "internal");
		}else{
			store.addNewSetting("PACKAGE_ARCH", "PACKAGE_ARCH", "native", "internal");
		}

		store.addNewSetting("SRC_LOC", "SRC_LOC", this.getSourceLocation(), "internal");

		if(!this.isNative()){
			// The sysroot is likewise stored as a reference to the target or the native sysroot
			// variable, chosen by the native flag.
			store.addNewSetting("SYSROOT_LOC", "SYSROOT_LOC", VariablesHelper.getEvalVarName("TARGET_SYSROOT_LOC"), "internal");
		}else{
			store.addNewSetting("SYSROOT_LOC", "SYSROOT_LOC", VariablesHelper.getEvalVarName("NATIVE_SYSROOT_LOC"), "internal");
		}

		//This variable is only for internal use and is not present in bb file
		store.addNewSetting("install_loc", "install_loc", getInternalInstallLoc(), "internal");
		return store;
	}

	/**
	 * Add all values from the map into the setting store
	 * @param mapDefault Name -> Value map (name is used to get from the setting store)
	 */
	protected void setDefaultSetting(Map<String, String> mapDefault){
		// Every map entry becomes an internal setting whose id and name are both the key.
		for(String key: mapDefault.keySet()){
			this.getSettingStore().addNewSetting(key, key, mapDefault.get(key), "internal");
		}

		// Generate splitted_packages and the split patterns
		getSettingStore().addNewSetting("splitted_packages", "splitted_packages", SplitUtils.getDefaultSplittedPackages(getName()), "internal");

		// The split map is derived from the same sub-package list stored in splitted_packages, so
		// the pattern variables and that list stay in step.
		Map<String, String> defaultSplitMap = SplitUtils.getDefaultSplitMap(getName(), SplitUtils.getDefaultSplittedPackages(getName()));

		// Each key of the split map is turned into its pattern variable name, and that name is
		// used as both the setting id and the setting name.
		for (String key : defaultSplitMap.keySet()) {
			String patternVarname = SplitUtils.getPatternVarname(key);
			String patternVarvalue = defaultSplitMap.get(key);
			getSettingStore().addNewSetting(patternVarname, patternVarname, patternVarvalue, "internal");
		}
	}

	/**
	 * @return The location of the install folder
	 */
	@Override
	public String getInternalInstallLoc(){

		// An accessible project supplies its real location. Otherwise the path is built as
		// workspace root, then id, then _install, so a path exists even before the project does or
		// while it is closed.
		if(this.getIProject() != null && this.getIProject().isAccessible()){
			return this.getIProject().getLocation().toString() + File.separatorChar + "_install";
		}else{
			return PlatformPlugin.getWorkspace().getRoot().getLocation().toString() + File.separatorChar + this.getId() + File.separatorChar + "_install";
		}
	}

	@Override
	public String getSubPackageFullName(String subPackage){
		// This uses the same pattern as the package id: sub-package foo-dev with version 1.2 and
		// revision r0 gives "foo-dev_1.2-r0".
		return subPackage + "_" + this.getVersion() + "-" + this.getRevision();
	}

	@Override
	public void applyDefaultDependency() {
		// Both tasks are looked up once before the loop. Either may be null when the graph lacks
		// that kind of task, and the checks below then add no edge for it.
		ITask configureTask = getBuildStepsGraph().getTaskFromClass(IConfigureTask.class);
		ITask buildTask = getBuildStepsGraph().getTaskFromClass(BuildLabelTask.class);

		for(IPackageDependency dep : getDependencies()){

			IPlatformPackage pkgParent = PlatformManager.getDefault().getPackageFromId(dep.getPackageId());
			// Dependencies on packages unknown to PlatformManager, or on packages without a graph,
			// are ignored.
			if (pkgParent == null) {
				continue;
			}
			BuildStepsGraph graphParent = pkgParent.getBuildStepsGraph();

			if (graphParent == null) {
				continue;
			}

			ITask parentBuild = graphParent.getTaskFromClass(BuildLabelTask.class);
			ITask parentPopSysroot = graphParent.getTaskFromClass(IPopulateSysrootTask.class);

			// For a buildtime dependency, the build-to-parent-build edge is removed and configure
			// is made to need the parent's populate_sysroot. As a result this package configures
			// only after the parent has populated the sysroot.
			if(dep.isType("buildtime")){

				if (parentBuild != null && buildTask != null) {
					this.getBuildStepsGraph().removeDependencyEdgesOf(buildTask, parentBuild);
				}

				if (parentPopSysroot != null && configureTask != null) {
					// Current package configure task needs parent package populate_sysroot
					this.getBuildStepsGraph().addDependencyEdge(configureTask, parentPopSysroot);
				} else {
					continue;
				}

			}else if(dep.isType("runtime")){

				// For a runtime dependency the swap is reversed: the configure-to-populate_sysroot
				// edge is dropped and only the build waits for the parent build. This way a
				// dependency switched from buildtime to runtime does not keep both edges.
				if (parentPopSysroot != null && configureTask != null) {
					this.getBuildStepsGraph().removeDependencyEdgesOf(configureTask, parentPopSysroot);
				}

				if (parentBuild != null && buildTask != null) {
					// Current package build task needs parent package build
					this.getBuildStepsGraph().addDependencyEdge(buildTask, parentBuild);
				} else {
					continue;
				}
			}else if(dep.isType("runtimeRecommends")){

				// runtimeRecommends and runtimeSuggests are handled the same way: configure waits
				// for the parent build and no edges are removed. Any other dependency type adds
				// nothing.
				if (parentBuild != null && configureTask != null) {
					this.getBuildStepsGraph().addDependencyEdge(configureTask, parentBuild);
				} else {
					continue;
				}
			}else if(dep.isType("runtimeSuggests")){

				if (parentBuild != null && configureTask != null) {
					this.getBuildStepsGraph().addDependencyEdge(configureTask, parentBuild);
				} else {
					continue;
				}
			}

		}//for
	}

	@Override
	public boolean equals(Object o) {
		// Any IPlatformPackage with the same id is equal, even one of another class. hashCode and
		// compareTo also use only the id, which keeps the three consistent for hashed and sorted
		// sets.
		if (o instanceof IPlatformPackage) {
			return this.getId().equals(((IPlatformPackage)o).getId());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.getId().hashCode();
	}

	@Override
	public int compareTo(IPlatformPackage o) {
		return (this.getId().compareTo(o.getId()));
	}
}
