/*
 * Opens the target selection dialog without blocking, selects the first entry of the first two
 * lists in its shell, firing a selection event only on the first, then closes it and expects no
 * machine and no cpu to be reported.
 */
package fr.ac6.platform.ui.dialogs;

import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.junit.Test;

public class TargetSelectionDialogTest {

	@Test
	public void cancelledDialogGivesNoSelection() {
		TargetSelectionDialog dialog = new TargetSelectionDialog(null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		ArrayList<List> lists = new ArrayList<List>();
		findLists(dialog.getShell(), lists);
		lists.get(0).select(0);
		lists.get(0).notifyListeners(SWT.Selection, new Event());
		lists.get(1).select(0);
		dialog.close();
		assertNull(dialog.getSelectedMach());
		assertNull(dialog.getSelectedCpu());
	}

	/**
	 * Collects List widgets depth-first in child order, so index 0 is the first list in the
	 * shell's tree.
	 */
	private static void findLists(Control control, ArrayList<List> lists) {
		if (control instanceof List) {
			lists.add((List) control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				findLists(child, lists);
			}
		}
	}

}
