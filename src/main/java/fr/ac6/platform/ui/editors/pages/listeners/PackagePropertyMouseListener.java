/*
 * Mouse handler that opens the properties dialog of the selected package on a double click; single
 * presses and releases are ignored.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.dialogs.packageproperty.PackagePropertiesDialog;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Tree;

/**
 * Double-click on a row: opens the properties dialog of the selected package.
 */
public class PackagePropertyMouseListener extends AbstractTreeEditorListener implements MouseListener {

	public PackagePropertyMouseListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		// The package comes from the tree's selection, not from the click position. When
		// getSelection gives null, nothing opens.
		IPlatformPackage pkg = getSelection();
		if (pkg != null) {
			new PackagePropertiesDialog(getShell(), pkg, platform).open();
		}
	}

	@Override
	public void mouseDown(MouseEvent e) {
	}

	@Override
	public void mouseUp(MouseEvent e) {
	}
}
