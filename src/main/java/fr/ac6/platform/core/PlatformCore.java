/*
 * Lazily builds one shared registry of package types from the packageTypes extension point on the
 * first call to getMapPlatformPackageTypes, then returns the cached map on later calls. Languages
 * are gathered in a first pass over the elements. Each packageType element can then find its
 * language in the second pass, wherever the language is declared in the registry.
 */
package fr.ac6.platform.core;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.packages.IPlatformPackageType;
import fr.ac6.platform.core.packages.PlatformLanguage;
import fr.ac6.platform.core.packages.PlatformPackageType;
import fr.ac6.platform.definitions.IPlatformPackageFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Holds the package types and languages that plugin.xml files register through the packageTypes
 * extension point of this plug-in.
 */
public class PlatformCore {

	public static final String PACKAGE_TYPES_EXTENSION_POINT = PlatformPlugin.PLUGIN_ID + ".packageTypes";

	private static PlatformCore core = null;

	private Map<String, IPlatformPackageType> mapPackageTypes;

	public static PlatformCore getDefault() {
		if (core == null) {
			core = new PlatformCore();
		}
		return core;
	}

	/**
	 * @return the type, or null when no type has this id
	 */
	public IPlatformPackageType getPlatformPackageType(String typeId) {
		return getMapPlatformPackageTypes().get(typeId);
	}

	/**
	 * @return the package types by id, read from the extension registry on first call
	 */
	public Map<String, IPlatformPackageType> getMapPlatformPackageTypes() {
		if (mapPackageTypes == null) {
			// A TreeMap keeps the types sorted, so iterating the returned map follows id order.
			mapPackageTypes = new TreeMap<String, IPlatformPackageType>();
			IConfigurationElement[] elements = Platform.getExtensionRegistry()
					.getConfigurationElementsFor(PACKAGE_TYPES_EXTENSION_POINT);
			Map<String, PlatformLanguage> mapLanguages = new HashMap<String, PlatformLanguage>();
			for (IConfigurationElement element : elements) {
				// A later language with the same id replaces an earlier one in the lookup map.
				if (element.getName().equals("language")) {
					mapLanguages.put(element.getAttribute("id"),
							new PlatformLanguage(element.getAttribute("id"), element.getAttribute("name")));
				}
			}
			for (IConfigurationElement element : elements) {
				// Elements with other names, language included, are ignored in this pass.
				if (element.getName().equals("packageType")) {
					try {
						IPlatformPackageFactory factory = (IPlatformPackageFactory) element
								.createExecutableExtension("factory");
						// A language id that was never declared gives the type a null language. A
						// duplicate type id keeps the type loaded last.
						mapPackageTypes.put(element.getAttribute("id"), new PlatformPackageType(element.getAttribute("id"),
								element.getAttribute("name"), mapLanguages.get(element.getAttribute("language")), factory));
					} catch (CoreException e) {
						// A type whose factory cannot be created is logged and left out, and the
						// remaining types still load.
						PlatformPlugin.logException(e, "Package type error", "Cannot load the package type " + element.getAttribute("id"));
					}
				}
			}
		}
		return mapPackageTypes;
	}
}
