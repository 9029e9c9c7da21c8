package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Creates the tasks of the plug-in from their class id (SUPER_ID).
 */
public class TaskFactory {

	private static final Map<String, Supplier<AbstractTask>> mapTaskClasses = new HashMap<String, Supplier<AbstractTask>>();

	static {
		mapTaskClasses.put(FetchShellTask.SUPER_ID, FetchShellTask::new);
		mapTaskClasses.put(ImportTask.SUPER_ID, ImportTask::new);
		mapTaskClasses.put(ConfigureTask.SUPER_ID, ConfigureTask::new);
		mapTaskClasses.put(CompileTask.SUPER_ID, CompileTask::new);
		mapTaskClasses.put(PopulateSysrootTask.SUPER_ID, PopulateSysrootTask::new);
		mapTaskClasses.put(CleanSysrootTask.SUPER_ID, CleanSysrootTask::new);
		mapTaskClasses.put(SplitTask.SUPER_ID, SplitTask::new);
		mapTaskClasses.put(PackageTask.SUPER_ID, PackageTask::new);
		mapTaskClasses.put(BuildLabelTask.SUPER_ID, BuildLabelTask::new);
	}

	/**
	 * @param name
	 *            the name of the task, or null for the default name of its class
	 * @param pkg
	 *            the package of the task, or null
	 * @return the new task, or null for an unknown class id
	 */
	public static ITask createNewInternalTask(String name, IPlatformPackage pkg, String superId) {
		Supplier<AbstractTask> constructor = mapTaskClasses.get(superId);
		if (constructor == null) {
			return null;
		}
		AbstractTask task = constructor.get();
		if (name != null) {
			task.setName(name);
		}
		task.setPackage(pkg);
		if (pkg != null) {
			task.setId(AbstractTask.createId(task.getName(), pkg));
		}
		return task;
	}
}
