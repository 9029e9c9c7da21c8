/*
 * Menu action, also run by F5, that refreshes through the inherited refresh and then updates the
 * tree.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformProject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Refreshes the platform project and the selected package's project, then the tree.
 */
public class RefreshSelectionListerner extends AbstractTreeEditorSelectionListener {

	public RefreshSelectionListerner(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		try {
			// A NullProgressMonitor is passed, so no progress is reported.
			refresh(new NullProgressMonitor());
		} catch (CoreException ex) {
			// A failed refresh is only logged.
			PlatformPlugin.logException(ex, "Refresh error", "Cannot refresh the platform");
		}
		// Outside the try, so the tree is updated even after a failed refresh.
		updateTree();
	}
}
