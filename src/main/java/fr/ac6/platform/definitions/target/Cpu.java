package fr.ac6.platform.definitions.target;

/**
 * A target CPU, by name, with the compiler options that select it.
 */
public class Cpu {

	private String fName;
	private String fOpts;

	public Cpu(String name, String opts) {
		fName = name;
		fOpts = opts;
	}

	public String getName() {
		return fName;
	}

	/**
	 * The compiler options of this CPU, as one string.
	 */
	public String getOptsString() {
		return fOpts;
	}

}
