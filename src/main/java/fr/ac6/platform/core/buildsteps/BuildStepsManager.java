package fr.ac6.platform.core.buildsteps;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.tasks.BuildLabelTask;
import fr.ac6.platform.core.buildsteps.tasks.CleanSysrootTask;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.core.buildsteps.tasks.TaskFactory;
import fr.ac6.platform.definitions.IPlatformPackage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the builds in background Jobs and tells the listeners how they go.
 * <ul>
 * <li>build(platform, pkg): run the package's BuildLabelTask and what it needs</li>
 * <li>rebuild(platform, pkg): invalidate the package's tasks, then build</li>
 * <li>clean(platform, pkg): run the package's clean sysroot task, then reset the tags of its tasks</li>
 * <li>execute(platform, task, force): run the task and what it needs; force runs the task even if
 * it is up to date</li>
 * <li>forceThenRebuild(platform, task): invalidate the task, then build its package</li>
 * </ul>
 * Each returns the scheduled Job: join() it to wait for the end. The listeners are called on the UI
 * thread when a workbench runs, else in the Job's thread.
 */
public class BuildStepsManager {

	private static BuildStepsManager instance;

	private List<IBuildStepsListener> listListeners = new CopyOnWriteArrayList<IBuildStepsListener>();

	public static synchronized BuildStepsManager getDefault() {
		if (instance == null) {
			instance = new BuildStepsManager();
		}
		return instance;
	}

	public void addListener(IBuildStepsListener listener) {
		listListeners.add(listener);
	}

	public void removeListener(IBuildStepsListener listener) {
		listListeners.remove(listener);
	}

	public Job build(PlatformProject platform, IPlatformPackage pkg) {
		return schedule("Build " + pkg.getId(), platform, () -> getBuildTask(pkg), false);
	}

	public Job rebuild(PlatformProject platform, IPlatformPackage pkg) {
		return schedule("Rebuild " + pkg.getId(), platform, () -> {
			for (ITask task : pkg.getBuildStepsGraph().getOrderedListTasks()) {
				task.setPlatform(platform);
				task.invalidate();
			}
			return getBuildTask(pkg);
		}, false);
	}

	public Job clean(PlatformProject platform, IPlatformPackage pkg) {
		Job job = Job.create("Clean " + pkg.getId(), monitor -> {
			ITask cleanTask = pkg.getBuildStepsGraph().getTaskFromClass(CleanSysrootTask.class);
			if (cleanTask == null) {
				cleanTask = TaskFactory.createNewInternalTask(null, pkg, CleanSysrootTask.SUPER_ID);
			}
			if (new BuildStepsScheduler(platform, cleanTask, true).run(monitor) != ITask.EXECUTION_DONE) {
				return Status.warning(cleanTask.getId() + " failed");
			}
			for (ITask task : pkg.getBuildStepsGraph().getOrderedListTasks()) {
				task.setPlatform(platform);
				task.getTag().reset();
				task.saveHistory();
				task.setStatus(ITask.STATUS_READY);
			}
			fireHasChanged();
			return Status.OK_STATUS;
		});
		job.schedule();
		return job;
	}

	public Job execute(PlatformProject platform, ITask task, boolean force) {
		return schedule("Execute " + task.getId(), platform, () -> task, force);
	}

	public Job forceThenRebuild(PlatformProject platform, ITask task) {
		return schedule("Rebuild " + task.getId(), platform, () -> {
			task.setPlatform(platform);
			task.invalidate();
			return getBuildTask(task.getPackage());
		}, false);
	}

	private ITask getBuildTask(IPlatformPackage pkg) {
		return pkg.getBuildStepsGraph().getTaskFromClass(BuildLabelTask.class);
	}

	/**
	 * Schedules a Job that gets the target task, in the Job, and runs it with what it needs.
	 */
	private Job schedule(String name, PlatformProject platform, Supplier<ITask> target, boolean force) {
		Job job = Job.create(name, monitor -> {
			BuildStepsScheduler scheduler = new BuildStepsScheduler(platform, target.get(), force);
			return scheduler.run(monitor) == ITask.EXECUTION_DONE ? Status.OK_STATUS : Status.warning(name + " failed");
		});
		job.schedule();
		return job;
	}

	void fireHasStarted(BuildStepsScheduler scheduler) {
		fire(listener -> listener.hasStarted(scheduler));
	}

	void fireHasChanged() {
		fire(IBuildStepsListener::hasChanged);
	}

	void fireHasFinished() {
		fire(IBuildStepsListener::hasFinished);
	}

	void fireHasFailed() {
		fire(IBuildStepsListener::hasFailed);
	}

	private void fire(Consumer<IBuildStepsListener> call) {
		for (IBuildStepsListener listener : listListeners) {
			if (PlatformUI.isWorkbenchRunning()) {
				PlatformUI.getWorkbench().getDisplay().asyncExec(() -> call.accept(listener));
			} else {
				call.accept(listener);
			}
		}
	}
}
