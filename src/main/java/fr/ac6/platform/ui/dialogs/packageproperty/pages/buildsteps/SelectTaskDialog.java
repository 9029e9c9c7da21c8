/*
 * Fills a single-selection list from getOrderedListTasks and keeps that list so the selected row
 * index maps back to its task. okPressed stores the selected task for getValue. getValue returns
 * null after Cancel or when OK is pressed with no row selected.
 */
package fr.ac6.platform.ui.dialogs.packageproperty.pages.buildsteps;

import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.buildsteps.tasks.ITask;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that picks one of the graph's own tasks, listed by name in graph order.
 */
public class SelectTaskDialog extends TitleAreaDialog {

	private BuildStepsGraph fBuildStepsGraph;
	private java.util.List<ITask> fTasks;
	private ITask fValue;
	private List taskList;

	public SelectTaskDialog(Shell parentShell, BuildStepsGraph buildStepsGraph) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		fBuildStepsGraph = buildStepsGraph;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		setTitle("Select a task");

		taskList = new List(dialogArea, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		taskList.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Kept so that a row index maps directly to its task.
		fTasks = fBuildStepsGraph.getOrderedListTasks();
		for (ITask task : fTasks) {
			taskList.add(task.getName());
		}
		return dialogArea;
	}

	@Override
	protected void okPressed() {
		// OK with no selection still closes the dialog and leaves the value null.
		if (taskList.getSelectionIndex() != -1) {
			fValue = fTasks.get(taskList.getSelectionIndex());
		}
		super.okPressed();
	}

	/**
	 * The task selected on OK, or null.
	 */
	public ITask getValue() {
		return fValue;
	}
}
