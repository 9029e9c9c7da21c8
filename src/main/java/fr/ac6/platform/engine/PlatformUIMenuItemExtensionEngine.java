package fr.ac6.platform.engine;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.definitions.ui.IImportMenuItem;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the menu entries that plugin.xml files add through the importMenuItems extension point of
 * this plug-in.
 */
public class PlatformUIMenuItemExtensionEngine {

	public static final String IMPORT_MENU_ITEMS_EXTENSION_POINT = PlatformPlugin.PLUGIN_ID + ".importMenuItems"; //$NON-NLS-1$

	/**
	 * @return the entries, in the registry's order
	 * @throws BuildException when an entry's class cannot be made
	 */
	public static Set<IImportMenuItem> loadExtensions() throws BuildException {
		Set<IImportMenuItem> listItems = new LinkedHashSet<IImportMenuItem>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(IMPORT_MENU_ITEMS_EXTENSION_POINT)) {
			if (element.getName().equals("importMenuItem")) {
				try {
					listItems.add((IImportMenuItem) element.createExecutableExtension("class"));
				} catch (CoreException e) {
					throw new BuildException(e.getMessage());
				}
			}
		}
		return listItems;
	}
}
