package fr.ac6.platform.core.packages;

/**
 * A package language, registered in plugin.xml. Its id names the platform configuration of its
 * packages.
 */
public class PlatformLanguage {

	private String id;
	private String name;

	public PlatformLanguage(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
