package fr.ac6.platform.definitions.ui;

import org.eclipse.swt.events.SelectionListener;

/**
 * An entry that a plug-in adds to the Import Package menu of the Packages page, through the
 * importMenuItems extension point.
 */
public interface IImportMenuItem {

	public String getLabel();

	/**
	 * Only the class of the listener is used: the page makes its own instance through the
	 * constructor (PlatformProject, Tree), which the class must declare.
	 */
	public SelectionListener getListener();
}
