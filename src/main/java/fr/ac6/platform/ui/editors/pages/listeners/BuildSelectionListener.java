package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.BuildStepsManager;
import fr.ac6.platform.definitions.IPlatformPackage;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Builds the selected package, with the tasks it needs in the packages it depends on.
 */
public class BuildSelectionListener extends AbstractTreeEditorSelectionListener {

	public BuildSelectionListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		IPlatformPackage pkg = getSelection();
		if (pkg != null) {
			BuildStepsManager.getDefault().build(platform, pkg);
		}
	}
}
