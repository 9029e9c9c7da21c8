package fr.ac6.platform.core.buildsteps;

/**
 * Told by BuildStepsManager how a build goes. When a workbench runs, the calls are made on the UI
 * thread.
 */
public interface IBuildStepsListener {

	/**
	 * A build starts running the tasks of the scheduler.
	 */
	void hasStarted(BuildStepsScheduler scheduler);

	/**
	 * The status of a task changed.
	 */
	void hasChanged();

	/**
	 * The build ended well.
	 */
	void hasFinished();

	/**
	 * The build stopped on a failed task.
	 */
	void hasFailed();
}
