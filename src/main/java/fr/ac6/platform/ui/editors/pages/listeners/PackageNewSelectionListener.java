/*
 * Menu action that opens a NewPackageDialog and, on OK, registers the package with the platform,
 * saves it and adds its tree item. PackageCopySelectionListener reuses both createDialog and
 * addNewPackage.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.dialogs.NewPackageDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Adds the package defined in a NewPackageDialog to the platform, saves both and shows it as a new
 * top-level item.
 */
public class PackageNewSelectionListener extends AbstractTreeEditorSelectionListener {

	public PackageNewSelectionListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// A null model starts the dialog blank; the copy listener passes the selected package
		// instead. Cancel leaves the platform untouched.
		NewPackageDialog dialog = createDialog(null);
		if (dialog.open() == Window.OK) {
			addNewPackage(dialog.getPackage());
		}
	}

	protected NewPackageDialog createDialog(IPlatformPackage model) {
		return new NewPackageDialog(getShell(), model);
	}

	/**
	 * The package is added to the platform first, then saved, then shown. The copy listener calls
	 * this after filling in settings and dependencies, then calls updateTree.
	 */
	protected void addNewPackage(IPlatformPackage pkg) {
		PlatformManager.getDefault().addPackage(platform, pkg);
		saveNewPackage(platform, pkg);
		addTreeItem(pkg);
	}
}
