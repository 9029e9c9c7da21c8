/*
 * Holds a registered package type: its id, display name, language and the factory that builds its
 * packages.
 */
package fr.ac6.platform.core.packages;

import fr.ac6.platform.definitions.IPlatformPackageFactory;

public class PlatformPackageType implements IPlatformPackageType {

	private String id;
	private String name;
	private PlatformLanguage language;
	private IPlatformPackageFactory factory;

	public PlatformPackageType(String id, String name, PlatformLanguage language, IPlatformPackageFactory factory) {
		this.id = id;
		this.name = name;
		this.language = language;
		this.factory = factory;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLang() {
		// Reads the id through the language object, so the language must be set or this throws
		// NullPointerException.
		return language.getId();
	}

	@Override
	public PlatformLanguage getLanguage() {
		return language;
	}

	@Override
	public IPlatformPackageFactory getFactory() {
		return factory;
	}
}
