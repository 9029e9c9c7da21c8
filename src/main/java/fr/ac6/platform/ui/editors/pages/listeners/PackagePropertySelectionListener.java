/*
 * Menu action that opens the properties dialog of the selected package, the same dialog the
 * Alt+Enter and double-click listeners open.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.dialogs.packageproperty.PackagePropertiesDialog;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Menu "Properties": opens the properties dialog of the selected package.
 */
public class PackagePropertySelectionListener extends AbstractTreeEditorSelectionListener {

	public PackagePropertySelectionListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		IPlatformPackage pkg = getSelection();
		// When getSelection gives null, the menu does nothing.
		if (pkg != null) {
			new PackagePropertiesDialog(getShell(), pkg, platform).open();
		}
	}
}
