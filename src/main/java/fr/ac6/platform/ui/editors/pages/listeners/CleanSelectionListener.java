package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.BuildStepsManager;
import fr.ac6.platform.definitions.IPlatformPackage;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Removes the files of the selected package from the sysroot and resets the tags of its tasks.
 */
public class CleanSelectionListener extends AbstractTreeEditorSelectionListener {

	public CleanSelectionListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		IPlatformPackage pkg = getSelection();
		if (pkg != null) {
			BuildStepsManager.getDefault().clean(platform, pkg);
		}
	}
}
