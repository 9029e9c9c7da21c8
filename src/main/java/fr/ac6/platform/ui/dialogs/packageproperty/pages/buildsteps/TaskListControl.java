/*
 * Adds a group of widgets to the given parent rather than opening a dialog: a list spanning two
 * rows beside Add and Remove buttons. fTasks and the list rows are kept in parallel, index for
 * index, by addTask and the Remove handler. getTasks returns that list itself.
 */
package fr.ac6.platform.ui.dialogs.packageproperty.pages.buildsteps;

import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.buildsteps.tasks.ITask;

import java.util.ArrayList;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;

/**
 * A titled list of tasks, with Add (a task of the graph chosen in SelectTaskDialog) and Remove
 * (the selected row).
 */
public class TaskListControl {

	private BuildStepsGraph fBuildStepsGraph;
	private ArrayList<ITask> fTasks = new ArrayList<ITask>();
	private List taskList;

	public TaskListControl(Composite parent, String title, BuildStepsGraph buildStepsGraph) {
		fBuildStepsGraph = buildStepsGraph;

		Group group = new Group(parent, SWT.None);
		group.setText(title);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_BOTH));

		taskList = new List(group, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Spans both button rows of the two-column grid, so the buttons stack to its right.
		gd.verticalSpan = 2;
		taskList.setLayoutData(gd);

		//ADD BUTTON
		Button addButton = new Button(group, SWT.PUSH);
		addButton.setText("Add");
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		addButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				SelectTaskDialog dialog = new SelectTaskDialog(taskList.getShell(), fBuildStepsGraph);
				// Cancel, OK with nothing chosen, or a task already present adds nothing, so Add
				// never adds a task twice.
				if (dialog.open() == Window.OK && dialog.getValue() != null && !fTasks.contains(dialog.getValue())) {
					addTask(dialog.getValue());
				}
			}
		});

		//REMOVE BUTTON
		Button removeButton = new Button(group, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		removeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = taskList.getSelectionIndex();
				if (index != -1) {
					// Removes at the same index from both, keeping them aligned.
					fTasks.remove(index);
					taskList.remove(index);
				}
			}
		});
	}

	/**
	 * Does no duplicate check of its own; the Add handler checks before calling it.
	 */
	public void addTask(ITask task) {
		fTasks.add(task);
		taskList.add(task.getName());
	}

	/**
	 * The rows, in order. The list stays readable once the widgets are disposed.
	 */
	public ArrayList<ITask> getTasks() {
		// Returns the internal list, not a copy, so changes made through it do not update the
		// rows.
		return fTasks;
	}
}
