/*
 * Builds two side-by-side lists and parses the machines from the targets resource when the dialog
 * area is created. Selecting a machine refills the CPU list from that machine. Row i of
 * machineList is machines.get(i), and row j of cpuList is CPU j of the selected machine, which
 * okPressed uses to read the choice back.
 */
package fr.ac6.platform.ui.dialogs;

import fr.ac6.platform.definitions.target.Cpu;
import fr.ac6.platform.definitions.target.Machine;
import fr.ac6.platform.parsers.TargetDefinitionParser;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that lists the known machines and, for the chosen machine, its CPUs. The choice is kept
 * only when OK is pressed; otherwise, or when nothing is chosen, the getters return null.
 */
public class TargetSelectionDialog extends TitleAreaDialog {

	/**
	 * Starts empty, so if parsing fails the lists stay empty and the loops below run zero times.
	 */
	private ArrayList<Machine> machines = new ArrayList<Machine>();
	private Machine selectedMach;
	private Cpu selectedCpu;

	private List machineList;
	private List cpuList;

	public TargetSelectionDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		setTitle("Target selection");
		setMessage("Select the target machine and its CPU");
		Composite content = new Composite(dialogArea, SWT.None);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Two equal-width columns: the labels fill the first row and the lists the second.
		content.setLayout(new GridLayout(2, true));

		new Label(content, SWT.None).setText("Machines:");
		new Label(content, SWT.None).setText("CPUs:");
		machineList = new List(content, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		machineList.setLayoutData(new GridData(GridData.FILL_BOTH));
		cpuList = new List(content, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		cpuList.setLayoutData(new GridData(GridData.FILL_BOTH));

		try {
			machines = TargetDefinitionParser.parseMachines();
		} catch (Exception e) {
			// The failure is shown in the title area, and the dialog still opens with no machines.
			setErrorMessage("Cannot read the targets list: " + e.getMessage());
		}
		for (Machine mach : machines) {
			machineList.add(mach.getName());
		}

		// The CPU list follows the chosen machine
		machineList.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cleared on every selection so that CPUs of the previously chosen machine never
				// remain.
				cpuList.removeAll();
				if (machineList.getSelectionIndex() >= 0) {
					for (Cpu cpu : machines.get(machineList.getSelectionIndex()).getListCpus()) {
						cpuList.add(cpu.getName());
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		return dialogArea;
	}

	@Override
	protected void okPressed() {
		// A machine with no chosen CPU is kept with a null CPU; with no machine chosen, both stay
		// null.
		if (machineList.getSelectionIndex() >= 0) {
			selectedMach = machines.get(machineList.getSelectionIndex());
			if (cpuList.getSelectionIndex() >= 0) {
				selectedCpu = selectedMach.getListCpus().get(cpuList.getSelectionIndex());
			}
		}
		super.okPressed();
	}

	public Machine getSelectedMach() {
		return selectedMach;
	}

	public Cpu getSelectedCpu() {
		return selectedCpu;
	}

}
