/*
 * Shows one tab listing the package's build-steps tasks. A double-click or Edit opens
 * EditTaskDialog on the selected task. On OK there, applyTaskDialog rewrites the task's edges in
 * the package's graph and the list is rebuilt, so its rows follow the graph's current order. Graph
 * changes apply at once to the in-memory package. Cancel on this dialog skips the save but does
 * not revert them, and only okPressed persists them through PlatformManager.saveEntry.
 */
package fr.ac6.platform.ui.dialogs.packageproperty;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.dialogs.packageproperty.pages.buildsteps.EditTaskDialog;
import fr.ac6.platform.ui.dialogs.packageproperty.pages.buildsteps.ITaskDialog;

import java.util.Iterator;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Properties of one package of a platform. Its build steps page lists the package's tasks in graph
 * order and edits the selected one with EditTaskDialog; the changes go into the task and the graph
 * at once, and OK saves the package.
 */
public class PackagePropertiesDialog extends TitleAreaDialog {

	private PlatformProject fPlatform;
	private IPlatformPackage fPackage;
	/**
	 * Matches the rows of taskList index for index; refreshed together with the rows in
	 * updateTaskList.
	 */
	private java.util.List<ITask> fTasks;
	private List taskList;

	public PackagePropertiesDialog(Shell parentShell, IPlatformPackage pkg, PlatformProject platform) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		fPackage = pkg;
		fPlatform = platform;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		getShell().setText("Properties");
		setTitle("Package " + fPackage.getId());

		TabFolder mainFolder = new TabFolder(dialogArea, SWT.None);
		mainFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		TabItem tab = new TabItem(mainFolder, SWT.None);
		tab.setText("Build steps");

		Composite composite = new Composite(mainFolder, SWT.None);
		composite.setLayout(new GridLayout(2, false));
		taskList = new List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		taskList.setLayoutData(new GridData(GridData.FILL_BOTH));
		taskList.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				editTask();
			}
		});

		Button editButton = new Button(composite, SWT.PUSH);
		editButton.setText("Edit");
		editButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		editButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				editTask();
			}
		});
		tab.setControl(composite);

		updateTaskList();
		return dialogArea;
	}

	private void updateTaskList() {
		taskList.removeAll();
		fTasks = fPackage.getBuildStepsGraph().getOrderedListTasks();
		for (ITask task : fTasks) {
			taskList.add(task.getName());
		}
	}

	private void editTask() {
		// Nothing selected, so there is nothing to edit.
		if (taskList.getSelectionIndex() == -1) {
			return;
		}
		ITask task = fTasks.get(taskList.getSelectionIndex());
		EditTaskDialog dialog = new EditTaskDialog(getShell(), fPackage, fPlatform, fPackage.getBuildStepsGraph(), task);
		if (dialog.open() == Window.OK) {
			applyTaskDialog(dialog);
			updateTaskList();
		}
	}

	/**
	 * The tasks before and after replace the task's edges with tasks of its own package; a task
	 * chosen for a dependency package replaces the task's edges to the tasks of that package.
	 * An edge that would make a cycle is not added.
	 */
	private void applyTaskDialog(ITaskDialog dialog) {
		BuildStepsGraph graph = fPackage.getBuildStepsGraph();
		ITask task = dialog.getTask();

		// First removes every edge between the task and tasks of its own package, in both
		// directions, so the dialog's before and after lists become the full set; edges to other
		// packages are kept.
		for (ITask child : graph.getChildrenOf(task)) {
			if (graph.isOwnTask(child)) {
				graph.removeDependencyEdgesOf(task, child);
			}
		}
		for (ITask parent : graph.getParentsOf(task)) {
			if (graph.isOwnTask(parent)) {
				graph.removeDependencyEdgesOf(parent, task);
			}
		}
		// A before task is one the task needs, so the edge goes from the task to it; an after task
		// needs the task, so its edge points at the task.
		for (ITask before : dialog.getBeforeTasks()) {
			graph.addDependencyEdge(task, before);
		}
		for (ITask after : dialog.getAfterTasks()) {
			graph.addDependencyEdge(after, task);
		}

		// Walked in step with the dependency tasks: entry i belongs to dependency i, and the
		// iterator advances even for null entries to keep them aligned. The package needs at least
		// as many dependencies as entries, or next throws.
		Iterator<IPackageDependency> itDep = fPackage.getDependencies().iterator();
		for (ITask depTask : dialog.getDependenciesTasks()) {
			IPlatformPackage depPkg = PlatformManager.getDefault().getPackageFromId(itDep.next().getPackageId());
			if (depTask != null) {
				for (ITask child : graph.getChildrenOf(task)) {
					if (depPkg.equals(child.getPackage())) {
						graph.removeDependencyEdgesOf(task, child);
					}
				}
				graph.addDependencyEdge(task, depTask);
			}
		}
	}

	@Override
	protected void okPressed() {
		// Saves the package's current in-memory state, including graph edits already made through
		// EditTaskDialog, before closing.
		PlatformManager.saveEntry(fPlatform, fPackage);
		super.okPressed();
	}
}
