/*
 * Each table row keeps its File as item data. This lets okPressed map the checked rows back to
 * folders without indexing into the input array.
 */
package fr.ac6.platform.ui.dialogs;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Dialog that lists package definition folders, each shown as [project]/[package folder], to be
 * checked. The checked folders are kept only when OK is pressed.
 */
public class ImportPackageDialog extends TitleAreaDialog {

	private File[] fPkgFolders;
	/**
	 * Starts empty, so after Cancel getCheckedFolders returns a zero-length array rather than
	 * null.
	 */
	private File[] checkedFolders = new File[0];

	protected Table pkgTable;

	public ImportPackageDialog(Shell parentShell, File[] pkgFolders) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		fPkgFolders = pkgFolders;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		setTitle("Import packages");
		setMessage("Check the package definitions of the other platforms to import");
		pkgTable = new Table(dialogArea, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL);
		pkgTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (File pkgFolder : fPkgFolders) {
			TableItem item = new TableItem(pkgTable, SWT.None);
			// The label is the name two levels up, then the folder name: /ws/proj/packages/zlib
			// gives proj/zlib. Each folder therefore needs at least two ancestors.
			item.setText(pkgFolder.getParentFile().getParentFile().getName() + "/" + pkgFolder.getName());
			item.setData(pkgFolder);
		}
		return dialogArea;
	}

	@Override
	protected void okPressed() {
		ArrayList<File> listChecked = new ArrayList<File>();
		for (TableItem item : pkgTable.getItems()) {
			if (item.getChecked()) {
				listChecked.add((File) item.getData());
			}
		}
		// Set only here, so closing with Cancel leaves the previous value.
		checkedFolders = listChecked.toArray(new File[listChecked.size()]);
		super.okPressed();
	}

	public File[] getCheckedFolders() {
		return checkedFolders;
	}

}
