package fr.ac6.platform.ui.dialogs.packageproperty.pages.buildsteps;

import fr.ac6.platform.core.buildsteps.tasks.ITask;

import java.util.ArrayList;

/**
 * A dialog that edits one task. The lists are what the caller applies to the build steps graph
 * once the dialog is closed with OK.
 */
public interface ITaskDialog {

	public ITask getTask();

	/**
	 * @return the tasks that the task needs
	 */
	public ArrayList<ITask> getBeforeTasks();

	/**
	 * @return the tasks that need the task
	 */
	public ArrayList<ITask> getAfterTasks();

	/**
	 * @return the task needed in each dependency package, in the package's dependencies order, null
	 *         to keep what is there
	 */
	public ArrayList<ITask> getDependenciesTasks();
}
