/*
 * Lets the tree listener act as an SWT SelectionListener. Subclasses must implement
 * widgetSelected, and default selection does nothing.
 */
package fr.ac6.platform.ui.editors.pages.listeners;

import fr.ac6.platform.core.PlatformProject;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Tree;

public abstract class AbstractTreeEditorSelectionListener extends AbstractTreeEditorListener
	implements SelectionListener {

	public AbstractTreeEditorSelectionListener() {
	}

	public AbstractTreeEditorSelectionListener(PlatformProject parentPlatform, Tree tree) {
		super(parentPlatform, tree);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	@Override
	public abstract void widgetSelected(SelectionEvent e);
}
