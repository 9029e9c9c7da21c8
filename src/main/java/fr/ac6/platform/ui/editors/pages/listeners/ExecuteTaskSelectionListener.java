package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.BuildStepsManager;
import fr.ac6.platform.core.buildsteps.tasks.ITask;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Runs a task with the tasks it needs. A forced task runs even when it is up to date.
 */
public class ExecuteTaskSelectionListener extends AbstractTreeEditorSelectionListener {

	protected ITask task;

	protected boolean force;

	public ExecuteTaskSelectionListener(PlatformProject parentPlatform, Tree tree, ITask task) {
		this(parentPlatform, tree, task, false);
	}

	public ExecuteTaskSelectionListener(PlatformProject parentPlatform, Tree tree, ITask task, boolean force) {
		super(parentPlatform, tree);
		this.task = task;
		this.force = force;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		BuildStepsManager.getDefault().execute(platform, task, force);
	}
}
