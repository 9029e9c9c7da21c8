/*
 * Menu action that forces the listener's task and then rebuilds through the build steps manager,
 * reusing the platform and task fields set up by ExecuteTaskSelectionListener.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.BuildStepsManager;
import fr.ac6.platform.core.buildsteps.tasks.ITask;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Forces a task, then builds its package.
 */
public class ForceThenRebuildTaskSelectionListener extends ExecuteTaskSelectionListener {

	public ForceThenRebuildTaskSelectionListener(PlatformProject parentPlatform, Tree tree, ITask task,
			boolean force) {
		super(parentPlatform, tree, task, force);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Replaces the parent's execute call; the tree selection is not read, only the task given
		// at construction.
		BuildStepsManager.getDefault().forceThenRebuild(platform, task);
	}
}
