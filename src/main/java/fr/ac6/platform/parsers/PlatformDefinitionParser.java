/*
 * Reads the platform manifest of a project into a new PlatformProject and writes one back, as XML
 * holding the platform's fields, its package ids, one element of properties per configuration and
 * one element of variables. Both directions share the property layout of the package manifest
 * through PackageDefinitionParser's names, and both report failures through an error dialog
 * instead of throwing. Writing rebuilds the whole file from the platform each time, then refreshes
 * the project so the workspace sees it.
 */
package fr.ac6.platform.parsers;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.PlatformConfiguration;
import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.core.settings.Setting;
import fr.ac6.platform.definitions.IPlatformConfiguration;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the platform manifest at the root of the platform project.
 */
public class PlatformDefinitionParser {

	public static final String PLATFORM_MANIFEST_FILE = "ac6_platform_manifest.xml";

	public static final String PLATFORM_ELEMENT = "platform";
	public static final String PLATFORM_NAME_ELEMENT = "name";
	public static final String PLATFORM_VERSION_ELEMENT = "version";
	public static final String PLATFORM_DESCRIPTION_ELEMENT = "description";
	public static final String PLATFORM_DOWNLOAD_ELEMENT = "downloadLocation";
	public static final String PLATFORM_TRIPLET_ELEMENT = "targetTriplet";
	public static final String PLATFORM_PACKAGES_ELEMENT = "packages";
	public static final String PLATFORM_PACKAGE_ELEMENT = "package";
	public static final String PLATFORM_CONFIGURATION_ELEMENT = "configuration";
	public static final String PLATFORM_CONFIGURATION_ID_ATTR = "id";
	public static final String PLATFORM_VARIABLES_ELEMENT = "variables";

	/**
	 * @return the platform of the project, or null when its manifest cannot be read
	 */
	public static PlatformProject parse(IProject project) {
		try {
			Document document = newDocumentBuilder().parse(project.getFile(PLATFORM_MANIFEST_FILE).getLocation().toFile());
			Element ePlatform = document.getDocumentElement();
			PlatformProject platform = new PlatformProject();
			platform.setIProject(project);
			// getText takes the first element of that name in document order at any depth; a
			// missing element gives null, while an empty one, as write makes for a null value,
			// reads back as "".
			platform.setName(getText(ePlatform, PLATFORM_NAME_ELEMENT));
			platform.setVersion(getText(ePlatform, PLATFORM_VERSION_ELEMENT));
			platform.setDescription(getText(ePlatform, PLATFORM_DESCRIPTION_ELEMENT));
			platform.setDownloadLocation(getText(ePlatform, PLATFORM_DOWNLOAD_ELEMENT));
			platform.setTargetTriplet(getText(ePlatform, PLATFORM_TRIPLET_ELEMENT));

			NodeList listPackages = ePlatform.getElementsByTagName(PLATFORM_PACKAGE_ELEMENT);
			for (int i = 0; i < listPackages.getLength(); i++) {
				// getElementsByTagName searches all descendants, so package elements are found
				// whether or not they sit under packages; each text is trimmed before it becomes
				// an id.
				platform.addPackage(listPackages.item(i).getTextContent().trim());
			}
			NodeList listConfigurations = ePlatform.getElementsByTagName(PLATFORM_CONFIGURATION_ELEMENT);
			for (int i = 0; i < listConfigurations.getLength(); i++) {
				Element eConf = (Element) listConfigurations.item(i);
				// Each configuration is looked up on the platform by its id attribute, and its
				// properties go straight into the store's live map.
				IPlatformConfiguration conf = platform.getConfiguration(eConf.getAttribute(PLATFORM_CONFIGURATION_ID_ATTR));
				parseSettings(eConf, conf.getSettingStore().getMapSettings());
			}
			NodeList listVariables = ePlatform.getElementsByTagName(PLATFORM_VARIABLES_ELEMENT);
			// Only the first variables element is read; write always emits exactly one, even when
			// empty.
			if (listVariables.getLength() > 0) {
				parseSettings((Element) listVariables.item(0), platform.getEnvVars());
			}
			return platform;
		} catch (Exception e) {
			PlatformPlugin.errorDialog("Parsing platform definition error", "Cannot read the platform manifest of " + project.getName(), e);
			return null;
		}
	}

	public static void write(PlatformProject platform) {
		try {
			// Builds a fresh DOM from the platform and overwrites the whole manifest, so anything
			// in the file that the platform does not hold is lost.
			Document document = newDocumentBuilder().newDocument();
			Element ePlatform = document.createElement(PLATFORM_ELEMENT);
			document.appendChild(ePlatform);
			// addText writes an empty element for a null value, so every field element is always
			// present.
			addText(document, ePlatform, PLATFORM_NAME_ELEMENT, platform.getName());
			addText(document, ePlatform, PLATFORM_VERSION_ELEMENT, platform.getVersion());
			addText(document, ePlatform, PLATFORM_DESCRIPTION_ELEMENT, platform.getDescription());
			addText(document, ePlatform, PLATFORM_DOWNLOAD_ELEMENT, platform.getDownloadLocation());
			addText(document, ePlatform, PLATFORM_TRIPLET_ELEMENT, platform.getTargetTriplet());

			Element ePackages = document.createElement(PLATFORM_PACKAGES_ELEMENT);
			ePlatform.appendChild(ePackages);
			for (String pkgId : platform.getListPackages()) {
				addText(document, ePackages, PLATFORM_PACKAGE_ELEMENT, pkgId);
			}
			for (IPlatformConfiguration conf : platform.getListConfigurations()) {
				Element eConf = document.createElement(PLATFORM_CONFIGURATION_ELEMENT);
				// The configuration is saved under its package language id, the attribute parse
				// uses to find it again.
				eConf.setAttribute(PLATFORM_CONFIGURATION_ID_ATTR, conf.getPackageLangId());
				writeSettings(document, eConf, conf.getSettingStore().getMapSettings());
				ePlatform.appendChild(eConf);
			}
			Element eVariables = document.createElement(PLATFORM_VARIABLES_ELEMENT);
			writeSettings(document, eVariables, platform.getEnvVars());
			ePlatform.appendChild(eVariables);

			writeDocument(document, platform.getIProject().getFile(PLATFORM_MANIFEST_FILE).getLocation().toFile());
			// The file was written through java.io, so the project is refreshed one level deep to
			// pick up the manifest at its root.
			platform.getIProject().refreshLocal(IResource.DEPTH_ONE, null);
		} catch (ParserConfigurationException | TransformerException | CoreException e) {
			PlatformPlugin.errorDialog("Writing platform definition error", "Cannot write the platform manifest", e);
		}
	}

	/**
	 * A document builder that resolves no external entities.
	 */
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the parser lacks a feature, and both
		// parse and write catch it.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	public static void writeDocument(Document document, File file) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// INDENT alone leaves the indent width to the transformer; this key asks for two spaces
		// per level.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}

	/**
	 * Reads the property elements directly under the element, as the package manifest holds them.
	 */
	public static void parseSettings(Element parent, Map<String, ISetting> mapSettings) {
		// Only direct children are read, unlike getElementsByTagName, so properties of nested
		// elements are not mixed in; a repeated name overwrites the earlier one.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals(PackageDefinitionParser.PACKAGE_PROPERTY_ELEMENT)) {
				// Only element nodes carry this node name, text and comment nodes being named
				// #text and #comment, so the cast holds.
				Element eProp = (Element) node;
				String key = eProp.getAttribute(PackageDefinitionParser.PACKAGE_PROPERTY_NAME_ATTR);
				// A missing owner or type attribute reads as "", so such a setting is neither user
				// nor internal, and its type "" replaces the default "string".
				ISetting setting = new Setting(key, eProp.getTextContent(),
						eProp.getAttribute(PackageDefinitionParser.PACKAGE_PROPERTY_OWNER_ATTR));
				setting.setType(eProp.getAttribute(PackageDefinitionParser.PACKAGE_PROPERTY_TYPE_ATTR));
				mapSettings.put(key, setting);
			}
		}
	}

	public static void writeSettings(Document document, Element parent, Map<String, ISetting> mapSettings) {
		for (ISetting setting : mapSettings.values()) {
			Element eProp = document.createElement(PackageDefinitionParser.PACKAGE_PROPERTY_ELEMENT);
			eProp.setAttribute(PackageDefinitionParser.PACKAGE_PROPERTY_NAME_ATTR, setting.getName());
			eProp.setAttribute(PackageDefinitionParser.PACKAGE_PROPERTY_TYPE_ATTR, setting.getType());
			eProp.setAttribute(PackageDefinitionParser.PACKAGE_PROPERTY_OWNER_ATTR, setting.getOwner());
			eProp.setTextContent(setting.getValue());
			parent.appendChild(eProp);
		}
	}

	private static String getText(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() > 0 ? list.item(0).getTextContent() : null;
	}

	private static void addText(Document document, Element parent, String name, String value) {
		Element element = document.createElement(name);
		if (value != null) {
			element.setTextContent(value);
		}
		parent.appendChild(element);
	}
}
