/*
 * Key handler of the package tree: DEL goes to the shared removeSelection, and F5 runs the same
 * refresh as the Refresh menu action.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * The keys of the package tree: DEL deletes the selection, F5 refreshes.
 */
public class KeyListener extends AbstractTreeEditorListener implements org.eclipse.swt.events.KeyListener {

	public KeyListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.DEL) {
			removeSelection();
		} else if (e.keyCode == SWT.F5) {
			// A new refresh listener is made for each F5 press. The null event is accepted because
			// RefreshSelectionListerner.widgetSelected never reads its event.
			new RefreshSelectionListerner(platform, tree).widgetSelected(null);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
}
