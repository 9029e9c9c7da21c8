/*
 * Menu action that asks the build steps manager to rebuild the selected package on this platform.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.BuildStepsManager;
import fr.ac6.platform.definitions.IPlatformPackage;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Invalidates the tasks of the selected package, then builds it.
 */
public class RebuildSelectionListener extends AbstractTreeEditorSelectionListener {

	public RebuildSelectionListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		IPlatformPackage pkg = getSelection();
		// When getSelection gives null, nothing is rebuilt.
		if (pkg != null) {
			BuildStepsManager.getDefault().rebuild(platform, pkg);
		}
	}
}
