package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.tasks.tags.TaskTag;
import fr.ac6.platform.core.settings.SettingStore;
import fr.ac6.platform.definitions.IPlatformBuildable;
import fr.ac6.platform.definitions.IPlatformPackage;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * A build step in the task graph. Tasks are ordered and compared by id.
 */
public interface ITask extends Comparable<ITask> {
	public static final String STATUS_READY = "";
	public static final String STATUS_WAIT = "Waiting...";
	public static final String STATUS_ALREADY_DONE = "Already done";
	public static final String STATUS_ONGOING = "Executing...";
	public static final String STATUS_OK = "Done";
	public static final String STATUS_FAIL = "Failed";

	/**
	 * Return codes of execute: 0 for success, -1 for failure.
	 */
	public static final int EXECUTION_DONE = 0;
	public static final int EXECUTION_FAIL = -1;

	/**
	 * Environment variable through which scripts receive the task's tag folder path.
	 */
	public final static String TASK_BUILD_STATUS_DIR_VAR = "taskBuildStatusDir";

	/**
	 * Id shared by all tasks of one name, independent of the package.
	 */
	String getSuperId();

	String getId();

	void setId(String id);

	/**
	 * @return the identifier of the task class
	 */
	String getClassId();

	String getName();

	void setName(String name);

	/**
	 * @return tooltip to display when selecting the task
	 */
	String getDescription();

	void setDescription(String description);

	String getKey();

	void setKey(String key);

	String getStatus();

	void setStatus(String status);

	/**
	 * Set of custom settings configurable by the Task
	 */
	SettingStore getSettingStore();

	/**
	 * Set of custom settings configurable by the Task
	 */
	void setSettingStore(SettingStore settingStore);

	/* List of requirements of the task */
	ArrayList<String> getRequirements();

	void setRequirements(ArrayList<String> listReq);

	IPlatformPackage getPackage();

	void setPackage(IPlatformPackage pkg);

	PlatformProject getPlatform();

	void setPlatform(PlatformProject platform);

	/**
	 * @return the folder holding the build status files of the task
	 */
	File getTagParentFolder();

	TaskTag getTag();

	/**
	 * Passphrase folded into the outdated check. Changing it, as invalidate does, makes the task
	 * outdated.
	 */
	String getPoison();

	/**
	 * Execute the task.
	 * 
	 * @return EXECUTION_DONE on success, EXECUTION_FAIL on failure
	 */
	public int execute(IProgressMonitor monitor);

	void setTag(TaskTag tag);
	
	/**
	 * The graph's outgoing edges from this task lead to its dependencies, whose tag sha1s feed the
	 * check.
	 */
	public boolean isOutdated(DirectedAcyclicGraph<ITask, DefaultEdge> graph);

	/**
	 * Records the current source, params, poison and dependency sha1s into the tag.
	 */
	public void update(DirectedAcyclicGraph<ITask, DefaultEdge> graph);

	public void saveHistory();

	public void loadHistory();

	public void invalidate();

	@Override
	boolean equals(Object o);

	/**
	 * @return printable name
	 */
	@Override
	String toString();
	
	
	
	@SuppressWarnings("null")
	IPlatformBuildable getSource();

	@SuppressWarnings("null")
	SettingStore getDynamicSettingStore();

}
