/*
 * Key handler that opens the properties dialog of the selected package on Alt+Enter, the same
 * dialog the mouse and menu listeners open.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.ui.dialogs.packageproperty.PackagePropertiesDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * The properties key, Alt+Enter: opens the properties dialog of the selected package.
 */
public class PackagePropertyKeyListener extends AbstractTreeEditorListener implements org.eclipse.swt.events.KeyListener {

	public PackagePropertyKeyListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// The stateMask must equal ALT exactly, so Ctrl+Alt+Enter or Shift+Alt+Enter does not
		// match. Both the main Enter key (CR) and the keypad Enter are accepted.
		if (e.stateMask == SWT.ALT && (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)) {
			IPlatformPackage pkg = getSelection();
			// Nothing opens when getSelection gives no package.
			if (pkg != null) {
				new PackagePropertiesDialog(getShell(), pkg, platform).open();
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
}
