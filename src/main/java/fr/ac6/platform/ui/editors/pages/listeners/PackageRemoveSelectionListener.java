/*
 * Menu action that deletes the current selection through the shared removeSelection.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Deletes the selected package, or the selected dependency, after confirmation.
 */
public class PackageRemoveSelectionListener extends AbstractTreeEditorSelectionListener {

	public PackageRemoveSelectionListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The same call the DEL key makes in KeyListener, so the menu and the key behave alike.
		removeSelection();
	}
}
