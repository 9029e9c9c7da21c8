package fr.ac6.platform.core.packages;

import fr.ac6.platform.definitions.IPlatformPackageFactory;

/**
 * A kind of package, registered in plugin.xml, with its language and its factory.
 */
public interface IPlatformPackageType {

	public String getId();

	public String getName();

	/**
	 * @return the id of the language configuration of the packages of this type
	 */
	public String getLang();

	public PlatformLanguage getLanguage();

	public IPlatformPackageFactory getFactory();
}
