/*
 * Loads the target machines, each with its CPUs, from an XML resource on the class path, and
 * returns them as a list in document order. One DOM pass reads every machine element and then the
 * cpu elements under it. Missing resources and parse failures reach the caller as exceptions.
 */
package fr.ac6.platform.parsers;

import fr.ac6.platform.definitions.target.Cpu;
import fr.ac6.platform.definitions.target.Machine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the machines and their CPUs from the targets file shipped at the root of the plug-in.
 */
public class TargetDefinitionParser {

	/**
	 * The leading slash makes the path absolute, so getResourceAsStream looks it up from the class
	 * path root and not from this class's package.
	 */
	public static final String TARGETS_FILE = "/data/targets.xml";

	public static final String MACHINE_ELEMENT = "machine";
	public static final String CPU_ELEMENT = "cpu";
	public static final String NAME_ATTR = "name";
	public static final String OPTS_ATTR = "opts";

	/**
	 * Parse the targets file, machines and CPUs in file order.
	 */
	public static ArrayList<Machine> parseMachines() throws ParserConfigurationException, SAXException, IOException {

		// Parse the targets file, without resolving external entities
		DocumentBuilder builder = PlatformDefinitionParser.newDocumentBuilder();

		ArrayList<Machine> machines = new ArrayList<Machine>();
		// getResourceAsStream returns null instead of throwing when the resource is absent, hence
		// the explicit check; try-with-resources closes the stream even when parsing throws.
		try (InputStream in = TargetDefinitionParser.class.getResourceAsStream(TARGETS_FILE)) {
			if (in == null) {
				throw new IOException("Cannot find " + TARGETS_FILE);
			}
			Document document = builder.parse(in);
			NodeList nodeMachs = document.getElementsByTagName(MACHINE_ELEMENT);
			for (int i = 0; i < nodeMachs.getLength(); i++) {
				Element eMach = (Element) nodeMachs.item(i);
				Machine mach = new Machine(eMach.getAttribute(NAME_ATTR));
				// getElementsByTagName searches all descendants, so a cpu nested deeper inside the
				// machine is still picked up; a missing name or opts attribute gives an empty
				// string, not null.
				NodeList nodeCpus = eMach.getElementsByTagName(CPU_ELEMENT);
				for (int j = 0; j < nodeCpus.getLength(); j++) {
					Element eCpu = (Element) nodeCpus.item(j);
					mach.getListCpus().add(new Cpu(eCpu.getAttribute(NAME_ATTR), eCpu.getAttribute(OPTS_ATTR)));
				}
				machines.add(mach);
			}
		}
		return machines;
	}

}
