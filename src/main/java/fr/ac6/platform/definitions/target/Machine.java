package fr.ac6.platform.definitions.target;

import java.util.ArrayList;

/**
 * A target board, by name, with the CPUs it carries.
 */
public class Machine {

	private String fName;
	private ArrayList<Cpu> fCpus = new ArrayList<Cpu>();

	public Machine(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public ArrayList<Cpu> getListCpus() {
		return fCpus;
	}

}
