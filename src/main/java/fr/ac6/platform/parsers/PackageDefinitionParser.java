/*
 * Reads and writes package manifests, the XML files that describe each package, kernel or root
 * filesystem kept under a project's metadata folders, and turns them into RawPlatformPackage
 * objects. Each item lives in its own directory named after its id. The parse methods read the
 * manifest there through parsePackageDefinition and also pull in the build steps graph via
 * BuildStepsParser. writePackageDefinition either rewrites an existing manifest in place or builds
 * a new one, then hands the same directory to BuildStepsParser. All methods are static and share
 * no state beyond the tag and attribute names below, which keep what create writes readable by the
 * parser.
 */
package fr.ac6.platform.parsers;

import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.IPlatformConstants;
import fr.ac6.platform.core.RawPlatformPackage;
import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.dependencies.IPackageDependency;
import fr.ac6.platform.core.dependencies.PackageDependency;
import fr.ac6.platform.core.settings.ISetting;
import fr.ac6.platform.core.settings.Setting;
import fr.ac6.platform.core.settings.SettingStore;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.parsers.buildsteps.BuildStepsParser;
import fr.ac6.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PackageDefinitionParser {
	
	/**
	 * Fixed name of the manifest inside each package directory; parsePackageDefinition, write and
	 * create all build its path as the package directory plus this name, so changing it would
	 * leave manifests already on disk unread.
	 */
	public static final String PACKAGE_MANIFEST_FILE = "ac6_package_manifest.xml";
	
	/**
	 * Tag names of the manifest layout: one package element carrying the id attribute and holding
	 * name, version, revision, typeId, srctype, srcloc, properties and dependencies children.
	 * "name" serves both as an element and as the property attribute, and "type" both for
	 * properties and dependencies; getElementsByTagName and getAttribute keep these apart.
	 */
	public static final String PACKAGE_ELEMENT = "package";
	public static final String PACKAGE_ID_ATTR = "id";
	public static final String PACKAGE_NAME_ELEMENT = "name";
	public static final String PACKAGE_VERSION_ELEMENT = "version";
	public static final String PACKAGE_REVISION_ELEMENT = "revision";
	public static final String PACKAGE_TYPEID_ELEMENT = "typeId";
	public static final String PACKAGE_SRCTYPE_ELEMENT = "srctype";
	public static final String PACKAGE_SRCLOC_ELEMENT = "srcloc";
	public static final String PACKAGE_PROPERTIES_ELEMENT = "properties";
	/**
	 * Boolean flags stored as attributes on the properties element, written with Boolean.toString
	 * and read back by comparing with "true".
	 */
	public static final String PACKAGE_PROPERTIES_USEPLATFORM_ATTR = "usePlatform";
	public static final String PACKAGE_PROPERTIES_ISNATIVE_ATTR = "isNative";
	public static final String PACKAGE_PROPERTIES_ARCH_ATTR = "arch";
	/**
	 * Each property child stores its key in the name attribute, its type and owner as further
	 * attributes, and its value as the element text.
	 */
	public static final String PACKAGE_PROPERTY_ELEMENT = "property";
	public static final String PACKAGE_PROPERTY_TYPE_ATTR = "type";
	public static final String PACKAGE_PROPERTY_OWNER_ATTR = "owner";
	public static final String PACKAGE_PROPERTY_NAME_ATTR = "name";
	public static final String PACKAGE_DEPENDENCIES_ELEMENT = "dependencies";
	public static final String PACKAGE_DEPENDENCY_ELEMENT = "dependency";
	public static final String PACKAGE_DEPENDENCY_ATTR = "type";

	/**
	 * Parse packages metadata in the platform project
	 * 
	 * @param project
	 * @return
	 */
	public static ArrayList<RawPlatformPackage> parsePackages(IProject project) {
		// The workspace folder is turned into a java.io.File through its location URI, so parsing
		// works on the file system directly. parsePackages, parseKernels and parseRootfs differ
		// only in which metadata location constant they resolve.
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.PACKAGES_METADATA_LOCATION);
		File pkgsDir = new File(pkgsFolder.getLocationURI());
		
		return parseRawPackage(pkgsDir);
	}

	/**
	 * Parse kernels metadata in the platform project
	 * 
	 * @param project
	 * @return
	 */
	public static ArrayList<RawPlatformPackage> parseKernels(IProject project) {
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.KERNELS_METADATA_LOCATION);
		File pkgsDir = new File(pkgsFolder.getLocationURI());
		
		return parseRawPackage(pkgsDir);
	}

	/**
	 * Parse rootfs metadata in the platform project
	 * 
	 * @param project
	 * @return
	 */
	public static ArrayList<RawPlatformPackage> parseRootfs(IProject project) {
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.ROOTFS_METADATA_LOCATION);
		File pkgsDir = new File(pkgsFolder.getLocationURI());
		
		return parseRawPackage(pkgsDir);
	}

	/**
	 * Parse all package definitions found in the sub directories of a folder
	 * 
	 * @param srcFolder
	 * @return
	 */
	public static ArrayList<RawPlatformPackage> parseRawPackage(File srcFolder) {
		// Collects one entry per subdirectory whose manifest yields a package; an empty list comes
		// back when the folder does not exist.
		ArrayList<RawPlatformPackage> listRawPackage = new ArrayList<RawPlatformPackage>();
		
		// A folder never created holds no package
		if (!srcFolder.isDirectory()) {
			return listRawPackage;
		}
		// For each package
		for (File pkgDir : srcFolder.listFiles()) {
			// listFiles gives no guaranteed order, so the list follows the file system's order.
			// Plain files in the folder are ignored; only directories are treated as packages.
			if (pkgDir.isDirectory()) {
				try {
					// A failure in one package is shown in an error dialog and printed, then the
					// loop moves on, so a broken manifest drops only that package from the result.
					// A null return, meaning no package element was found, is skipped as well.
					RawPlatformPackage rawPkg = parsePackageDefinition(pkgDir);
					if (rawPkg != null) {
						listRawPackage.add(rawPkg);
					}
				} catch (ParserConfigurationException e) {
					PlatformPlugin.errorDialog("Parsing package definition error", "Cannot parse xml file", e);
					e.printStackTrace();
				} catch (SAXException e) {
					PlatformPlugin.errorDialog("Parsing package definition error", "Cannot open xml file", e);
					e.printStackTrace();
				} catch (IOException e) {
					PlatformPlugin.errorDialog("Parsing package definition error", "Cannot open description file", e);
					e.printStackTrace();
				}
				
			}
		}
		
		return listRawPackage;
	}

	/**
	 * Parse several package definitions
	 * 
	 * @param srcFolders
	 * @return
	 */
	public static ArrayList<RawPlatformPackage> parsePackageDefinitions(File[] srcFolders) {
		// Same per-directory handling as parseRawPackage, but over a caller-given array instead of
		// a folder listing, so the result keeps the array's order; entries that are not
		// directories are skipped without any message.
		ArrayList<RawPlatformPackage> listRawPackage = new ArrayList<RawPlatformPackage>();
		
		// For each package
		for (File pkgDir : srcFolders) {
			if (pkgDir.isDirectory()) {
				try {
					RawPlatformPackage rawPkg = parsePackageDefinition(pkgDir);
					if (rawPkg != null) {
						listRawPackage.add(rawPkg);
					}
				} catch (ParserConfigurationException e) {
					PlatformPlugin.errorDialog("Parsing package definition error", "Cannot parse xml file", e);
					e.printStackTrace();
				} catch (SAXException e) {
					PlatformPlugin.errorDialog("Parsing package definition error", "Cannot open xml file", e);
					e.printStackTrace();
				} catch (IOException e) {
					PlatformPlugin.errorDialog("Parsing package definition error", "Cannot open description file", e);
					e.printStackTrace();
				}
				
			}
		}
		
		return listRawPackage;
	}
	
	/**
	 * Parse a specific package
	 * 
	 * @param project
	 * @param pkgId
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static RawPlatformPackage parsePackage(IProject project, String pkgId) throws ParserConfigurationException, SAXException, IOException {
		// Finds a single package by joining its id onto the metadata folder and returns null if
		// that directory does not exist. Unlike the bulk methods, parse errors are thrown to the
		// caller instead of shown in a dialog.
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.PACKAGES_METADATA_LOCATION);
		File pkgsParentDir = new File(pkgsFolder.getLocationURI());
		File pkgDir = new File(pkgsParentDir, pkgId);
		if (pkgDir.exists()) {
			return parsePackageDefinition(pkgDir);
		}
		return null;
	}
	
	/**
	 * Parse a specific kernel
	 * 
	 * @param project
	 * @param kernelId
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static RawPlatformPackage parseKernel(IProject project, String kernelId) throws ParserConfigurationException, SAXException, IOException {
		// Same lookup as parsePackage, against the kernels metadata location.
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.KERNELS_METADATA_LOCATION);
		File pkgsParentDir = new File(pkgsFolder.getLocationURI());
		File pkgDir = new File(pkgsParentDir, kernelId);
		if (pkgDir.exists()) {
			return parsePackageDefinition(pkgDir);
		}
		return null;
	}
	
	/**
	 * Parse a specific rootfs
	 * 
	 * @param project
	 * @param rootfsId
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static RawPlatformPackage parseRootfs(IProject project, String rootfsId) throws ParserConfigurationException, SAXException, IOException {
		// Same lookup as parsePackage, against the root filesystem metadata location.
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.ROOTFS_METADATA_LOCATION);
		File pkgsParentDir = new File(pkgsFolder.getLocationURI());
		File pkgDir = new File(pkgsParentDir, rootfsId);
		if (pkgDir.exists()) {
			return parsePackageDefinition(pkgDir);
		}
		return null;
	}
	
	
	/**
	 * Parse a package definition
	 * 
	 * @param pkgDir
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static RawPlatformPackage parsePackageDefinition(File pkgDir) throws ParserConfigurationException, SAXException, IOException {

		// Parse the description file, without resolving external entities
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references are kept as reference nodes instead of being replaced by their text.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		// Get package elements from the xml file
		File xmlFile = new File(pkgDir, PACKAGE_MANIFEST_FILE);
		if (xmlFile != null) {
			// builder.parse throws when the manifest cannot be read or is not well-formed XML;
			// those exceptions leave this method for the caller to handle. normalize merges
			// adjacent text nodes before any text is read.
			Document document = builder.parse(xmlFile);
			document.getDocumentElement().normalize();
			
			// Only the first package element in document order is used; a manifest without one
			// makes the method return null, which the bulk parsers treat as no package.
			Node nodePkg = document.getElementsByTagName(PACKAGE_ELEMENT).item(0);
			if (nodePkg != null && nodePkg.getNodeType() == Node.ELEMENT_NODE) {
				Element ePkg = (Element) nodePkg;
				RawPlatformPackage rawPkg = new RawPlatformPackage();
				
				// Get sub elements
				Node nodeName = ePkg.getElementsByTagName(PACKAGE_NAME_ELEMENT).item(0);
				// Each lookup takes the first matching descendant found at any depth below the
				// package element, not only among direct children. A missing element gives null,
				// and the matching field of rawPkg is then not set here.
				Node nodeVersion = ePkg.getElementsByTagName(PACKAGE_VERSION_ELEMENT).item(0);
				Node nodeRevision = ePkg.getElementsByTagName(PACKAGE_REVISION_ELEMENT).item(0);
				Node nodeTypeId = ePkg.getElementsByTagName(PACKAGE_TYPEID_ELEMENT).item(0);
				Node nodeSrctype = ePkg.getElementsByTagName(PACKAGE_SRCTYPE_ELEMENT).item(0);
				Node nodeSrcloc = ePkg.getElementsByTagName(PACKAGE_SRCLOC_ELEMENT).item(0);
				Node nodeProperties = ePkg.getElementsByTagName(PACKAGE_PROPERTIES_ELEMENT).item(0);
				Node nodeDependencies = ePkg.getElementsByTagName(PACKAGE_DEPENDENCIES_ELEMENT).item(0);

				// Package Id
				rawPkg.setId(ePkg.getAttribute(PACKAGE_ID_ATTR));
				
				// Package Name
				if (nodeName != null) {
					rawPkg.setName(nodeName.getTextContent());
				}
				
				// Package Version
				if (nodeVersion != null) {
					rawPkg.setVersion(nodeVersion.getTextContent());
				}
				
				// Package Revision
				if (nodeRevision != null) {
					rawPkg.setRevision(nodeRevision.getTextContent());
				}
				
				// Package TypeId
				if (nodeTypeId != null) {
					rawPkg.setTypeId(nodeTypeId.getTextContent());
				}
				
				// Package Source Type
				if (nodeSrctype != null) {
					rawPkg.setSourceType(nodeSrctype.getTextContent());
				}
				
				// Package Source Location
				if (nodeSrcloc != null) {
					rawPkg.setSourceLocation(nodeSrcloc.getTextContent());
				}
				
				// Package Properties / Setting store
				SettingStore store = new SettingStore();
				
				if (nodeProperties != null) {
					// "usePlatform" and "isNative" attribute
					Element eProperties = (Element) nodeProperties;
					// Only the exact lowercase text "true" turns a flag on; an absent attribute,
					// read as an empty string, or "TRUE" or "1" all give false. When the
					// properties element is missing, neither flag is set here.
					String usePlatform = eProperties.getAttribute(PACKAGE_PROPERTIES_USEPLATFORM_ATTR);
					if (usePlatform.equals("true")) {
						rawPkg.setUsePlatformSetting(true);
					} else {
						rawPkg.setUsePlatformSetting(false);
					}
					
					String isNative = eProperties.getAttribute(PACKAGE_PROPERTIES_ISNATIVE_ATTR);
					if (isNative.equals("true")) {
						rawPkg.setNative(true);
					} else {
						rawPkg.setNative(false);
					}

					// Every element child becomes a setting, whatever its tag name; the whitespace
					// text between children is skipped by the element check. The name attribute is
					// passed both to the Setting constructor and as the store key. Example:
					// <property name="CC" type="string" owner="pkg">gcc</property> gives key CC,
					// type string, owner pkg and value gcc.
					NodeList listNodeProperties = nodeProperties.getChildNodes();
					for (int i = 0; i < listNodeProperties.getLength(); i++) {
						Node nodeProp = listNodeProperties.item(i);
						if (nodeProp != null && nodeProp.getNodeType() == Node.ELEMENT_NODE) {
							Element eProp = (Element) nodeProp;
							String key = eProp.getAttribute(PACKAGE_PROPERTY_NAME_ATTR);
							
							ISetting setting = new Setting(key);
							setting.setType(eProp.getAttribute(PACKAGE_PROPERTY_TYPE_ATTR));
							setting.setOwner(eProp.getAttribute(PACKAGE_PROPERTY_OWNER_ATTR));
							setting.setValue(eProp.getTextContent());
							
							store.addSetting(key, setting);
						}
					}
				}
				
				// The store is attached even when the manifest has no properties element, so the
				// package always receives a store, possibly an empty one.
				rawPkg.setSettingStore(store);
				
				// Package Dependencies
				Set<IPackageDependency> listDependencies = new HashSet<IPackageDependency>();
				// Dependencies go into a HashSet, so their order in the manifest is not kept. Each
				// one is built from the type attribute and the element text as package id, and, as
				// with properties, any element child counts whatever its tag.
				if (nodeDependencies != null) {
					NodeList listNodeDependencies = nodeDependencies.getChildNodes();
					for (int i = 0; i < listNodeDependencies.getLength(); i++) {
						Node nodeDependency = listNodeDependencies.item(i);
						if (nodeDependency != null && nodeDependency.getNodeType() == Node.ELEMENT_NODE) {
							Element eDependency = (Element) nodeDependency;
							listDependencies.add(new PackageDependency(eDependency.getAttribute(PACKAGE_DEPENDENCY_ATTR), eDependency.getTextContent()));
						}
					}
				}
				rawPkg.setDependencies(listDependencies);
				
				// Build steps graph
				BuildStepsGraph graph = BuildStepsParser.parseBuildSteps(pkgDir);
				// The build steps are read by BuildStepsParser from the same package directory; a
				// null graph leaves the package's graph as it was instead of setting it to null.
				if (graph != null) {
					rawPkg.setBuildStepsGraph(graph);
				}
				
				return rawPkg;
			}
		}
		
		return null;
	}
	
	/**
	 * Write package definition
	 * 
	 * @param project
	 * @param pkg
	 */
	public static void writePackage(IProject project, IPlatformPackage pkg) {
		// Makes sure the packages metadata folder exists before delegating; writeKernel and
		// writeRootfs do the same for their own locations.
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.PACKAGES_METADATA_LOCATION);
		
		File pkgsDir = new File(pkgsFolder.getLocationURI());
		if (!pkgsDir.exists()) {
			pkgsDir.mkdirs();
		}
		writePackageDefinition(pkgsDir, pkg);
	}
	
	/**
	 * Write kernel definition
	 * 
	 * @param project
	 * @param pkg
	 */
	public static void writeKernel(IProject project, IPlatformPackage pkg) {
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.KERNELS_METADATA_LOCATION);
		
		File pkgsDir = new File(pkgsFolder.getLocationURI());
		if (!pkgsDir.exists()) {
			pkgsDir.mkdirs();
		}
		writePackageDefinition(pkgsDir, pkg);
	}
	
	/**
	 * Write rootfs definition
	 * 
	 * @param project
	 * @param pkg
	 */
	public static void writeRootfs(IProject project, IPlatformPackage pkg) {
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.ROOTFS_METADATA_LOCATION);
		
		File pkgsDir = new File(pkgsFolder.getLocationURI());
		if (!pkgsDir.exists()) {
			pkgsDir.mkdirs();
		}
		writePackageDefinition(pkgsDir, pkg);
	}
	
	/**
	 * Update or create the package definition and its build steps
	 * 
	 * @param defDir
	 * @param pkg
	 */
	public static void writePackageDefinition(File defDir, IPlatformPackage pkg) {		
		try {
			// If package directory found, update the existing files
			File pkgDir = new File(defDir, pkg.getId());
			// The package id names the directory, so whether that directory exists decides between
			// updating in place and creating from scratch. The manifest is handled before the
			// build steps in both branches, so if the manifest step throws, the build steps are
			// not touched.
			if (pkgDir.exists()) {
				write(pkgDir, pkg);
				BuildStepsParser.write(pkgDir, pkg);
			} else {
			
			// else, create package location and description file
				create(pkgDir, pkg);
				BuildStepsParser.create(pkgDir, pkg);
			}
		} catch (ParserConfigurationException e) {
			// Every failure is reported through an error dialog and a printed stack trace instead
			// of being thrown, so the write methods return normally even when nothing was saved.
			PlatformPlugin.errorDialog("Writing package definition error", "Cannot parse xml file", e);
			e.printStackTrace();
		} catch (SAXException e) {
			PlatformPlugin.errorDialog("Writing package definition error", "Cannot open xml file", e);
			e.printStackTrace();
		} catch (IOException e) {
			PlatformPlugin.errorDialog("Writing package definition error", "Cannot open description file", e);
			e.printStackTrace();
		} catch (TransformerException e) {
			PlatformPlugin.errorDialog("Writing package definition error", "Cannot parse xml file", e);
			e.printStackTrace();
		}
	}

	/**
	 * Update the package manifest
	 * 
	 * @param pkgDir
	 * @param pkg
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException 
	 */
	private static void write(File pkgDir, IPlatformPackage pkg) throws ParserConfigurationException, SAXException, IOException, TransformerException {
		// Parses with the same entity settings as parsePackageDefinition, so a manifest read back
		// for an update is treated the same way as when it is loaded.
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
	
		// Get package elements from the xml file
		File xmlFile = new File(pkgDir, PACKAGE_MANIFEST_FILE);
		if (xmlFile != null) {
			Document document = builder.parse(xmlFile);
			document.getDocumentElement().normalize();
			
			// The id attribute is left as it is; only the child elements and the flags on the
			// properties element are updated.
			Node nodePkg = document.getElementsByTagName(PACKAGE_ELEMENT).item(0);
			if (nodePkg != null && nodePkg.getNodeType() == Node.ELEMENT_NODE) {
				Element ePkg = (Element) nodePkg;
				
				// Get sub elements
				Node nodeName = ePkg.getElementsByTagName(PACKAGE_NAME_ELEMENT).item(0);
				// A missing name element is created and appended at the end of the package
				// element. The version, revision, typeId, srctype and srcloc elements are expected
				// to be present already, and create always writes them.
				if (nodeName == null) {
					nodeName = document.createElement(PACKAGE_NAME_ELEMENT);
					nodePkg.appendChild(nodeName);
				}
				nodeName.setTextContent(pkg.getName());

				Node nodeVersion = ePkg.getElementsByTagName(PACKAGE_VERSION_ELEMENT).item(0);
				nodeVersion.setTextContent(pkg.getVersion());

				Node nodeRevision = ePkg.getElementsByTagName(PACKAGE_REVISION_ELEMENT).item(0);
				nodeRevision.setTextContent(pkg.getRevision());

				Node nodeType = ePkg.getElementsByTagName(PACKAGE_TYPEID_ELEMENT).item(0);
				nodeType.setTextContent(pkg.getTypeId());

				Node nodeSrctype = ePkg.getElementsByTagName(PACKAGE_SRCTYPE_ELEMENT).item(0);
				nodeSrctype.setTextContent(pkg.getSourceLocationType());

				Node nodeSrcloc = ePkg.getElementsByTagName(PACKAGE_SRCLOC_ELEMENT).item(0);
				nodeSrcloc.setTextContent(pkg.getSourceLocation());

				// Clearing every child, whitespace text included, and rebuilding from the setting
				// store makes the file mirror the store, so a setting removed in memory disappears
				// from the file. Attributes on the properties element itself survive the clearing
				// and are overwritten just below.
				Node nodeProperties = ePkg.getElementsByTagName(PACKAGE_PROPERTIES_ELEMENT).item(0);

				// Remove all nested elements contained into the properties
				if (nodeProperties != null) {
					while( nodeProperties.hasChildNodes() ){
						nodeProperties.removeChild(nodeProperties.getFirstChild());
					}
				} else {
					nodeProperties = document.createElement(PACKAGE_PROPERTIES_ELEMENT);
					nodePkg.appendChild(nodeProperties);
				}

				Element eProperties = (Element) nodeProperties;
				eProperties.setAttribute(PACKAGE_PROPERTIES_USEPLATFORM_ATTR, Boolean.toString(pkg.usePlatformSetting()));
				eProperties.setAttribute(PACKAGE_PROPERTIES_ISNATIVE_ATTR, Boolean.toString(pkg.isNative()));
				
				// Each setting becomes one property element written with the same attribute names
				// that parsePackageDefinition reads.
				Map<String, ISetting> mapSettings = pkg.getSettingStore().getMapSettings();
				if (mapSettings.size() > 0) {
					for (String key : mapSettings.keySet()) {
						Element eProp = document.createElement(PACKAGE_PROPERTY_ELEMENT);
						ISetting setting = mapSettings.get(key);
						
						eProp.setAttribute(PACKAGE_PROPERTY_NAME_ATTR, setting.getName());
						eProp.setAttribute(PACKAGE_PROPERTY_TYPE_ATTR, setting.getType());
						eProp.setAttribute(PACKAGE_PROPERTY_OWNER_ATTR, setting.getOwner());
						eProp.setTextContent(setting.getValue());
						
						nodeProperties.appendChild(eProp);
					}
				}
				
				Node nodeDependencies = ePkg.getElementsByTagName(PACKAGE_DEPENDENCIES_ELEMENT).item(0);
				
				// Same clear-and-rebuild as for properties, so after the write the dependency
				// elements in the file are exactly those of pkg.getDependencies().
				if (nodeDependencies != null) {
					while( nodeDependencies.hasChildNodes() ){
						nodeDependencies.removeChild(nodeDependencies.getFirstChild());
					}
				} else {
					nodeDependencies = document.createElement(PACKAGE_DEPENDENCIES_ELEMENT);
					nodePkg.appendChild(nodeDependencies);
				}
				
				for (IPackageDependency dep : pkg.getDependencies()) {
					Element nodeDependency = document.createElement(PACKAGE_DEPENDENCY_ELEMENT);
					nodeDependency.setAttribute(PACKAGE_DEPENDENCY_ATTR, dep.getType());
					nodeDependency.setTextContent(dep.getPackageId());
					nodeDependencies.appendChild(nodeDependency);
				}
			}
			
			// Write the content into xml file
            document.normalize();
            // The transform writes the whole document back over the manifest file, also when no
            // package element was found, in which case the document is saved unchanged. Two-space
            // indentation is requested through the Apache xslt output property.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(document);
            StreamResult result =  new StreamResult(xmlFile);
            transformer.transform(source, result);
		 }
	}

	/**
	 * Create package location and files
	 * 
	 * @param pkgDir
	 * @param pkg
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	private static void create(File pkgDir, IPlatformPackage pkg) throws ParserConfigurationException, TransformerException {
		
		// mkdirs creates the package directory and any missing parents before the manifest is
		// written into it.
		if (!pkgDir.exists()) {
			pkgDir.mkdirs();
		}
		
		// Create a new document
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
		Document newDoc = domBuilder.newDocument();
		
		Element ePkg = newDoc.createElement(PACKAGE_ELEMENT);
		ePkg.setAttribute(PACKAGE_ID_ATTR, pkg.getId());
		
		// Each child element is written even when its value is null, then left empty, so a new
		// manifest always holds all eight children name, version, revision, typeId, srctype,
		// srcloc, properties and dependencies. write looks these elements up when the package is
		// updated later.
		Element eName = newDoc.createElement(PACKAGE_NAME_ELEMENT);
		if (pkg.getName() != null) {
			eName.setTextContent(pkg.getName());
		}
		ePkg.appendChild(eName);

		Element eVersion = newDoc.createElement(PACKAGE_VERSION_ELEMENT);
		if (pkg.getVersion() != null) {
			eVersion.setTextContent(pkg.getVersion());
		}
		ePkg.appendChild(eVersion);

		Element eRevision = newDoc.createElement(PACKAGE_REVISION_ELEMENT);
		if (pkg.getRevision() != null) {
			eRevision.setTextContent(pkg.getRevision());
		}
		ePkg.appendChild(eRevision);

		Element eTypeId = newDoc.createElement(PACKAGE_TYPEID_ELEMENT);
		if (pkg.getTypeId() != null) {
			eTypeId.setTextContent(pkg.getTypeId());
		}
		ePkg.appendChild(eTypeId);

		Element eSrctype = newDoc.createElement(PACKAGE_SRCTYPE_ELEMENT);
		if (pkg.getSourceLocationType() != null) {
			eSrctype.setTextContent(pkg.getSourceLocationType());
		}
		ePkg.appendChild(eSrctype);

		Element eSrcloc = newDoc.createElement(PACKAGE_SRCLOC_ELEMENT);
		if (pkg.getSourceLocation() != null) {
			eSrcloc.setTextContent(pkg.getSourceLocation());
		}
		ePkg.appendChild(eSrcloc);

		Element eProps = newDoc.createElement(PACKAGE_PROPERTIES_ELEMENT);
		Map<String, ISetting> mapSettings = pkg.getSettingStore().getMapSettings();
		
		if (mapSettings.size() > 0) {
			for (String key : mapSettings.keySet()) {
				Element eProp = newDoc.createElement(PACKAGE_PROPERTY_ELEMENT);
				ISetting setting = mapSettings.get(key);
				
				eProp.setAttribute(PACKAGE_PROPERTY_NAME_ATTR, setting.getName());
				eProp.setAttribute(PACKAGE_PROPERTY_TYPE_ATTR, setting.getType());
				eProp.setAttribute(PACKAGE_PROPERTY_OWNER_ATTR, setting.getOwner());
				eProp.setTextContent(setting.getValue());
				eProps.appendChild(eProp);
			}
		}
		// Both flags are always written, even when the store is empty, so parsePackageDefinition
		// can read them back from this element.
		eProps.setAttribute(PACKAGE_PROPERTIES_USEPLATFORM_ATTR, Boolean.toString(pkg.usePlatformSetting()));
		eProps.setAttribute(PACKAGE_PROPERTIES_ISNATIVE_ATTR, Boolean.toString(pkg.isNative()));
		ePkg.appendChild(eProps);
		
		Element eDeps = newDoc.createElement(PACKAGE_DEPENDENCIES_ELEMENT);
		for (IPackageDependency dep : pkg.getDependencies()) {
			Element eDep = newDoc.createElement(PACKAGE_DEPENDENCY_ELEMENT);
			eDep.setAttribute(PACKAGE_DEPENDENCY_ATTR, dep.getType());
			eDep.setTextContent(dep.getPackageId());
			eDeps.appendChild(eDep);
		}
		ePkg.appendChild(eDeps);
		
		// The package element becomes the document root only after it is fully built; a Document
		// holds a single root element.
		newDoc.appendChild(ePkg);
		
		// Write the content into xml file
        newDoc.normalize();
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer aTransformer = tFactory.newTransformer();
        aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
        aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        Source src = new DOMSource(newDoc);
        // The manifest goes into the newly created directory with the same indentation settings as
        // write, so updated and new files are laid out alike.
        Result dest = new StreamResult(new File(pkgDir, PACKAGE_MANIFEST_FILE));
        aTransformer.transform(src, dest);
	} 
	
	/**
	 * Erase package location
	 * 
	 * @param project
	 * @param pkg
	 * @throws IOException 
	 */
	public static void erasePackage(IProject project, IPlatformPackage pkg) throws IOException {
		// Removal is delegated to FileUtils.delete only when the id directory exists, so erasing
		// an unknown package does nothing. Unlike the write methods, an IOException from the
		// deletion reaches the caller. eraseKernel and eraseRootfs do the same under their own
		// locations.
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.PACKAGES_METADATA_LOCATION);
		File pkgsDir = new File(pkgsFolder.getLocationURI());
		File pkgDir = new File(pkgsDir, pkg.getId());
		
		if (pkgDir.exists()) {
			FileUtils.delete(pkgDir);
		}
	}
	
	/**
	 * Erase kernel location
	 * 
	 * @param project
	 * @param pkg
	 * @throws IOException 
	 */
	public static void eraseKernel(IProject project, IPlatformPackage pkg) throws IOException {
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.KERNELS_METADATA_LOCATION);
		File pkgsDir = new File(pkgsFolder.getLocationURI());
		File pkgDir = new File(pkgsDir, pkg.getId());
		
		if (pkgDir.exists()) {
			FileUtils.delete(pkgDir);
		}
	}
	
	/**
	 * Erase rootfs location
	 * 
	 * @param project
	 * @param pkg
	 * @throws IOException 
	 */
	public static void eraseRootfs(IProject project, IPlatformPackage pkg) throws IOException {
		IFolder pkgsFolder = project.getFolder(IPlatformConstants.ROOTFS_METADATA_LOCATION);
		File pkgsDir = new File(pkgsFolder.getLocationURI());
		File pkgDir = new File(pkgsDir, pkg.getId());
		
		if (pkgDir.exists()) {
			FileUtils.delete(pkgDir);
		}
	}
	
    /**
     * Remove all nodes of desired type and/or name in the DOM tree
     * 
     * @param node
     * @param nodeType
     * @param name
     */
    public static void removeAll(Node node, short nodeType, String name) {
        // A matching node is removed together with its whole subtree and not searched further; a
        // null name matches any node of the given type. Example: removeAll(doc, Node.TEXT_NODE,
        // null) descends from the document node and strips every text node.
        if (node == null) {
            return;
        }
        if (node.getNodeType() == nodeType &&
                (name == null || node.getNodeName().equals(name))) {
            node.getParentNode().removeChild(node);
        } else {
            // Visit the children
            NodeList list = node.getChildNodes();
            // The children list is live, so removing a child shifts later indices down; walking
            // from the last index to the first means a removal only moves nodes already visited.
            // Example: with children a, b, c, removing c at index 2 and then b at index 1 still
            // leaves a at index 0.
            for (int i=list.getLength()-1; i>=0; i--) {
                removeAll(list.item(i), nodeType, name);
            }
        }
    }

	/**
	 * Format and print the document
	 * 
	 * @param doc
	 * @throws Exception
	 */
	public static final void print(Document doc) throws Exception {
		// Serializes the document to an in-memory string with UTF-8 declared and indentation on,
		// then prints it to standard output; no indent amount is set, so the transformer's default
		// applies.
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		Writer out = new StringWriter();
		tf.transform(new DOMSource(doc), new StreamResult(out));
		System.out.println(out.toString());
	}
}
