/*
 * Base class for build tasks that are vertices in a task dependency graph. It holds each task's
 * identity, its owning package or platform, its settings, and a build-history tag kept on disk
 * under getTagParentFolder. isOutdated compares the current inputs (source id, task id, getParams,
 * poison and each dependency's tag SHA-1) with that tag, and update writes the same inputs into
 * it. saveHistory and loadHistory persist and reload the tag. The class also builds the process
 * environment by layering system, platform, package and task settings, evaluating variables and
 * prepending tool directories to PATH; subclasses supply execute and getParams.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.tasks.tags.TaskPoisonHelper;
import fr.ac6.platform.core.buildsteps.tasks.tags.TaskTag;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.core.settings.SettingStore;
import fr.ac6.platform.core.settings.VariablesHelper;
import fr.ac6.platform.definitions.IPlatformBuildable;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.parsers.buildsteps.TaskTagParser;
import fr.ac6.platform.utils.RuntimeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.graph.DefaultEdge;

public abstract class AbstractTask implements ITask {

	protected static final String TASK_ID_NAME = "task";
	protected static final String TASK_ID_SEPARATOR = ".";
	private static final String PATH_VAR = "PATH";
	private static final String PATH_SEPARATOR = ":";

	/**
	 * equals, hashCode and compareTo all call methods on this value, so it must be set before the
	 * task is compared or put in a graph or map.
	 */
	private String id;

	private String name;

	private String description;
	private String key;
	private SettingStore settingStore;
	private ArrayList<String> requirements;
	private IPlatformPackage pkg;
	private PlatformProject platform;
	/**
	 * Loaded lazily by getTag, or replaced by setTag or loadHistory.
	 */
	private TaskTag tag;
	private String status;

	/**
	 * Initiate the status and the setting store. The other fields will be
	 * initiated when calling the setters.
	 */
	public AbstractTask() {
		this.setStatus(STATUS_READY);
		this.settingStore = new SettingStore();
	}

	public AbstractTask(String name, IPlatformPackage pkg) {
		this();
		this.name = name;
		this.pkg = pkg;
		this.id = createId(name, pkg);
		this.settingStore = new SettingStore();
	}

	public AbstractTask(String id, String name) {
		this();
		this.name = name;
		this.id = id;
		this.settingStore = new SettingStore();
	}

	public static String createId(String name, IPlatformPackage pkg) {
		// Runs of whitespace become one "-" and the name is lowercased before the package id is
		// appended; for example "Clean sysroot" with package id "zlib" gives
		// "task.clean-sysroot.zlib".
		return TASK_ID_NAME + TASK_ID_SEPARATOR + name.replaceAll("\\s+", "-").trim().toLowerCase() + TASK_ID_SEPARATOR
				+ pkg.getId();
	}

	public static String createId(String name, String sourceId) {
		return TASK_ID_NAME + TASK_ID_SEPARATOR + name.replaceAll("\\s+", "-").trim().toLowerCase() + TASK_ID_SEPARATOR
				+ sourceId;
	}

	@Override
	public String getSuperId() {
		// Uses the raw name with no normalisation, so "Clean sysroot" gives "task.Clean sysroot",
		// unlike createId.
		return TASK_ID_NAME + TASK_ID_SEPARATOR + this.name;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@SuppressWarnings("null")
	@Override
	public String getDescription() {
		return this.description;
	}

	@SuppressWarnings("null")
	@Override
	public String getKey() {
		return this.key;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public SettingStore getSettingStore() {
		return this.settingStore;
	}

	@Override
	public void setSettingStore(SettingStore settingStore) {
		this.settingStore = settingStore;
	}

	@SuppressWarnings("null")
	@Override
	public ArrayList<String> getRequirements() {
		return this.requirements;
	}

	@Override
	public void setRequirements(ArrayList<String> listReq) {
		this.requirements = listReq;
	}

	@SuppressWarnings("null")
	@Override
	public IPlatformPackage getPackage() {
		return this.pkg;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void setPackage(IPlatformPackage pkg) {
		this.pkg = pkg;
	}

	@SuppressWarnings("null")
	@Override
	public PlatformProject getPlatform() {
		return this.platform;
	}

	@Override
	public void setPlatform(PlatformProject platform) {
		this.platform = platform;
	}

	@SuppressWarnings("null")
	@Override
	public String getStatus() {
		return this.status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}


	@Override
	public boolean equals(Object o) {
		// Equality, hash and ordering rest on the id alone, so two task objects with the same id
		// are one vertex in the graph and one key in the TreeMap built by getDependenciesSha1Map.
		if (o instanceof ITask) {
			return (((ITask) o).getId()).equals(this.getId());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.getId().hashCode();
	}

	@SuppressWarnings("null")
	@Override
	public int compareTo(ITask o) {
		return this.getId().compareTo(o.getId());
	}

	@Override
	public File getTagParentFolder() {
		// The history lives in an "_install" folder of the source's Eclipse project; with no
		// project, or one that does not exist yet, null is returned.
		if (this.getSource().getIProject() != null && this.getSource().getIProject().exists()){
			return new File(this.getSource().getIProject().getLocation().toOSString(), "_install");
		}
		
		return null;
	}

	@Override
	public void setTag(TaskTag tag) {
		this.tag = tag;
	}

	@SuppressWarnings("null")
	@Override
	public TaskTag getTag() {
		// Parsed on first use; if parsing throws, the stack trace is printed, null is returned and
		// the next call tries again.
		if (tag == null) {
			try {
				this.tag = TaskTagParser.parse(this.getTagParentFolder(), this.getId());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tag;
	}

	@SuppressWarnings("null")
	@Override
	public String getPoison() {
		return TaskPoisonHelper.getPoisonPassphrase(this.getTagParentFolder(), this.getId());
	}

	@Override
	public void invalidate() {
		// Resets the tag in memory and refreshes the stored poison, which getPoison reads back as
		// one of the inputs isOutdated and update use.
		this.getTag().reset();
		TaskPoisonHelper.updatePoison(this.getTagParentFolder(), this.getId());
	}

	@Override
	public void saveHistory() {
		try {
			// Failures are only printed, so the task carries on with an unsaved history.
			this.getTag().saveTag(this.getTagParentFolder(), this.getId());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadHistory() {
		try {
			// Unlike getTag, this always re-reads from disk and replaces any tag already held; on
			// failure the old tag stays.
			this.setTag(TaskTagParser.parse(this.getTagParentFolder(), this.getId()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String evalValue(String input) {
		Map<String, String> mapEnvp = new HashMap<String, String>();
		// Platform variables go in first and the package's dynamic settings second, so a key in
		// both takes the package value; both package and platform must be set.
		SettingStore store = this.getPackage().getDynamicSettingStore();
		mapEnvp.putAll(this.getPlatform().getPlatformEnvp());
		mapEnvp.putAll(store.getMapSettingValue());
		return VariablesHelper.evalValue(input, mapEnvp);
	}

	@Override
	@SuppressWarnings("null")
	public IPlatformBuildable getSource() {
		IPlatformBuildable src = this.getPackage();
		// Tasks without a package fall back to the platform, which then supplies the tag folder
		// and the source id.
		if (src == null) {
			src = this.getPlatform();
		}

		return src;
	}

	@Override
	abstract public int execute(IProgressMonitor monitor);

	/**
	 * @return the parameters of this task
	 */
	protected abstract String getParams();

	@Override
	public boolean isOutdated(DirectedAcyclicGraph<ITask, DefaultEdge> graph) {
		
		ISetting alwaysRunItem = this.getSettingStore().getSetting("always_run");
		// A setting always_run with value "true" forces a run without reading the tag or the
		// dependencies.
		if (alwaysRunItem != null && alwaysRunItem.getValue().equals("true")) {
			return true;
		}
		
		Map<ITask, String> mapDependencyTasks = getDependenciesSha1Map(graph);
		return this.getTag().isOutdated(this.getSource().getId(), this.getId(), this.getParams(), this.getPoison(),
				mapDependencyTasks);

	}

	@Override
	public void update(DirectedAcyclicGraph<ITask, DefaultEdge> graph) {
		// Builds the same five inputs the same way as isOutdated, so what is recorded here is what
		// later checks compare against.
		Map<ITask, String> mapDependencyTasks = getDependenciesSha1Map(graph);
		this.getTag().updateTag(this.getSource().getId(), this.getId(), this.getParams(), this.getPoison(),
				mapDependencyTasks);

	}

	/**
	 * 
	 * @param graph the Task dependency graph
	 * @return a map of the dependency tasks associated with their histories
	 */
	protected Map<ITask, String> getDependenciesSha1Map(DirectedAcyclicGraph<ITask, DefaultEdge> graph) {
		// A TreeMap ordered by compareTo, that is by task id, lists dependencies in a fixed order
		// whatever the graph's edge order.
		Map<ITask, String> mapDependencyTasks = new TreeMap<ITask, String>();
		
		// Outgoing edges give only direct dependencies; reading each one's tag may load that
		// task's history from disk.
		for (DefaultEdge edge : graph.outgoingEdgesOf(this)) {
			ITask depTask = graph.getEdgeTarget(edge);
			mapDependencyTasks.put(depTask, depTask.getTag().getSha1());
		}
		return mapDependencyTasks;
	}

	/**
	 * Create a folder in the current project
	 *
	 * @param folderName
	 *            : relative name of the folder
	 * @return the requested folder
	 */
	public IFolder getProjectFolder(String folderName) {
		// A closed project is opened just long enough to create the folder, then closed again.
		boolean isClosed = !getSource().getIProject().isOpen();
		IProject project = getSource().getIProject();
		IFolder folder = null;
		try {
			if (isClosed) {
				project.open(new NullProgressMonitor());
			}
			folder = project.getFolder(folderName);
			if (!folder.exists()) {
				folder.create(true, true, new NullProgressMonitor());
			}
			if (isClosed) {
				project.close(new NullProgressMonitor());
			}
		} catch (CoreException e) {
			// After a failure, the returned value is null if the project could not be opened, or
			// otherwise a handle to a folder that may not exist.
			PlatformPlugin.logException(e, "Cannot create folder",
					"Cannot create the " + folderName + " folder in project " + project.getName());
			e.printStackTrace();
		}

		return folder;
	}

	/**
	 * Add the binary named binName to the "bin/native" platform folder
	 *
	 * @param binName
	 *            : Name of binary (without path)
	 */
	protected void addBinaryToPlatform(String binName, String type) {
		IFile binFile = getPlatform().getNativeBinIFolder().getFile(binName);

		// The template is copied only when the binary is missing, so an existing one is never
		// overwritten; the one-argument overload below passes a null type.
		if (!binFile.exists()) {
			PlatformPlugin.addBinFromTemplate(getPlatform(), binName, type);
		}
	}

	/**
	 * Add the binary named binName to the "bin/native" platform folder
	 *
	 * @param binName
	 *            : Name of binary (without path)
	 */
	protected void addBinaryToPlatform(String binName) {
		IFile binFile = getPlatform().getNativeBinIFolder().getFile(binName);

		if (!binFile.exists()) {
			PlatformPlugin.addBinFromTemplate(getPlatform(), binName, null);
		}
	}

	/**
	 * Evaluate all values of this map in place and return the same map.
	 * @param mapEnvp
	 * @return the evaluated map
	 */
	protected Map<String, String> evalMapEnvp(Map<String, String> mapEnvp) {
		// Each value is expanded against the map itself and written back during the loop; only
		// existing keys are replaced, so the key set stays unchanged, but HashMap order decides
		// whether a referenced value is expanded yet.
		for (String key : mapEnvp.keySet()) {
			String value = mapEnvp.get(key);
			mapEnvp.put(key, VariablesHelper.evalValue(value, mapEnvp));
		}
		return mapEnvp;
	}
	
	private void addPaths(Map<String, String> mapEnvp) {
		PlatformProject platform = this.getPlatform();
		String compilerRelativePath = PlatformManager.getDefault().getTargetCompilerLoc(platform, getPackage());
		
		// The native bin folder, then sysroot/sbin, sysroot/usr/sbin, sysroot/usr/bin and
		// sysroot/usr/local/bin, go before the inherited PATH.
		String newPath = platform.getNativeBinIFolder().getLocation().toOSString() + PATH_SEPARATOR
		+ platform.getNativeSysrootIFolder().getLocation().toOSString() + File.separatorChar + "sbin:"
		+ platform.getNativeSysrootIFolder().getLocation().toOSString() + File.separatorChar + "usr" + File.separatorChar + "sbin"+ PATH_SEPARATOR
		+ platform.getNativeSysrootIFolder().getLocation().toOSString() + File.separatorChar + "usr" + File.separatorChar + "bin"+ PATH_SEPARATOR
		+ platform.getNativeSysrootIFolder().getLocation().toOSString() + File.separatorChar + "usr" + File.separatorChar + "local"+ File.separatorChar + "bin"+ PATH_SEPARATOR
		+ mapEnvp.get(PATH_VAR);
		
		if (compilerRelativePath != null) {
			// The compiler's bin directory goes first; for example sysroot "/s", compiler path
			// "/gcc" and native bin "/b" give "/s/gcc/bin:/b:/s/sbin:..." followed by the old
			// PATH.
			newPath = platform.getNativeSysrootIFolder().getLocation().toOSString() + compilerRelativePath
					+ File.separatorChar + "bin" + PATH_SEPARATOR + newPath;
		}

		mapEnvp.put(PATH_VAR, newPath);
	}

	/**
	 * Return the envp Map
	 * @return The evaluated environment
	 */
	public Map<String, String> getMapEnvp() {
		Map<String, String> mapEnvp = new HashMap<String, String>();
		String compilerRelativePath = PlatformManager.getDefault().getTargetCompilerLoc(platform, getPackage());
	    if (compilerRelativePath != null) {   
	    	mapEnvp.put("compiler_loc",compilerRelativePath);
	    }
	    // Layers are passed in this order: system environment, platform, package, then task
	    // variables, on top of the seeded compiler_loc.
	    mapEnvp = VariablesHelper.evalUnifiedMapVariables(mapEnvp,
				System.getenv(),
				getPlatformEnvp(),
				getPackageEnvp(), getTaskEnvp());
	    mapEnvp = evalMapEnvp(mapEnvp);
	    // PATH is extended last, after evaluation, so no settings layer can replace the added tool
	    // directories.
	    addPaths(mapEnvp);	    
		return mapEnvp;
	}

	public String[] getEnvp() {
		return RuntimeHelper.envMapToEnvp(getMapEnvp());
	}

	public Map<String, String> getTaskEnvp() {
		Map<String, String> map = new HashMap<String, String>();
		// Dynamic settings such as taskBuildStatusDir go in first, so a task setting with the same
		// key overrides them.
		SettingStore dynStore = this.getDynamicSettingStore();
		for (String key : dynStore.getMapSettings().keySet()) {
			map.put(key, dynStore.getValue(key));
		}

		SettingStore taskStore = this.getSettingStore();
		if (taskStore != null) {
			for (String key : taskStore.getMapSettings().keySet()) {
				map.put(key, taskStore.getValue(key));
			}
			return map;

		} else {
			return map;
		}
	}

	public Map<String, String> getPackageEnvp() {
		SettingStore pkgStore = this.getPackage().getSettingStore();
		SettingStore pkgDynStore = this.getPackage().getDynamicSettingStore();
		SettingStore platformLangStore = this.getPlatform()
				.getConfiguration(getPackage().getType().getLang()).getSettingStore();
		SettingStore platformArchStore = this.getPlatform()
				.getConfiguration(getPackage().getArchSettingId()).getSettingStore();

		Map<String, String> map = new HashMap<String, String>();
		// Without a language configuration store, package and dynamic package settings are skipped
		// and only architecture settings, if any, are returned.
		if (platformLangStore != null) {
			// Load the lang environment variables first (as platform ones)
			for (String key : platformLangStore.getMapSettings().keySet()) {
				map.put(key, platformLangStore.getValue(key));
			}
			// Load package variables in the second place (overriding the platform
			// variables)
			if (pkgStore != null) {
				// Sets the language store as parent of the package's store before its values are
				// read; the link stays on that store after this call.
				pkgStore.setParentSettingStore(platformLangStore);
				for (String key : pkgStore.getMapSettings().keySet()) {
					map.put(key, pkgStore.getValue(key));
				}
			}
			// Load package dynamic variables
			if (pkgDynStore != null) {
				for (String key : pkgDynStore.getMapSettings().keySet()) {
					map.put(key, pkgDynStore.getValue(key));
				}
			}
		}
		if (platformArchStore != null) {
			// Architecture settings go last, so on a shared key they override language, package
			// and dynamic values.
			for (String key : platformArchStore.getMapSettings().keySet()) {
				map.put(key, platformArchStore.getValue(key));
			}
			return map;
		} else {
			return map;
		}
	}

	/**
	 * @return the environment variables
	 * Load first the internal environment variables (after variables evaluation) then custom environment variables
	 * If the variable is declared in both environments, custom is taken into account
	 */
	public Map<String, String> getPlatformEnvp() {
		Map<String, String> map = new HashMap<String, String>();
		
		//Internal
		Map<String, ISetting> mapInternalSettings = this.getPlatform().getInternalEnvVars();
		for (String key : mapInternalSettings.keySet()) {
				map.put(key, mapInternalSettings.get(key).getValue());
		}
		
		//Custom
		Map<String, ISetting> mapSettings = this.getPlatform().getEnvVars();
		for (String key : mapSettings.keySet()) {
				map.put(key, mapSettings.get(key).getValue());
		}
		
		return map;
	}
	
	@Override
	public SettingStore getDynamicSettingStore() {
		// A new store on each call, so settings added to it are not kept on the task.
		SettingStore store = new SettingStore();
		// The tag folder is exposed to scripts under taskBuildStatusDir. A task whose package has
		// no tag folder yet gets no taskBuildStatusDir.
		if (this.getTagParentFolder() != null) {
			store.addNewSetting(TASK_BUILD_STATUS_DIR_VAR, TASK_BUILD_STATUS_DIR_VAR,
					this.getTagParentFolder().getAbsolutePath(), "internal");
		}

		return store;
	}
}
