/*
 * Loads and saves a package's build steps graph as XML. parseBuildSteps works in two passes: it
 * builds every task through TaskFactory first, so that the edges read in the second pass can find
 * both ends by id. write produces the same element and attribute names. An edge whose source is in
 * the file but whose target id is not is kept as an external dependency, and write emits those
 * again next to the local edges, so a read followed by a write keeps both kinds of edge.
 */
package fr.ac6.platform.parsers.buildsteps;

import fr.ac6.platform.core.buildsteps.BuildStepsGraph;
import fr.ac6.platform.core.buildsteps.tasks.IShellTask;
import fr.ac6.platform.core.buildsteps.tasks.ITask;
import fr.ac6.platform.core.buildsteps.tasks.TaskFactory;
import fr.ac6.platform.definitions.IPlatformPackage;
import fr.ac6.platform.parsers.PlatformDefinitionParser;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and writes the build steps of a package: [package folder]/buildsteps/ac6_buildsteps.xml
 * holds its tasks and, as edges, what each task needs, tasks of other packages included.
 */
public class BuildStepsParser {

	public static final String BUILDSTEPS_FOLDER = "buildsteps";
	public static final String BUILDSTEPS_FILE = "ac6_buildsteps.xml";

	public static final String BUILDSTEPS_ELEMENT = "buildsteps";
	public static final String TASK_ELEMENT = "task";
	public static final String TASK_ID_ATTR = "id";
	public static final String TASK_CLASS_ATTR = "class";
	public static final String TASK_NAME_ATTR = "name";
	public static final String TASK_SCRIPT_ATTR = "script";
	public static final String TASK_FAKEROOT_ATTR = "fakeroot";
	public static final String TASK_DESCRIPTION_ELEMENT = "description";
	public static final String EDGE_ELEMENT = "edge";
	public static final String EDGE_SOURCE_ATTR = "source";
	public static final String EDGE_TARGET_ATTR = "target";

	/**
	 * @return the graph, or null when the package has no build steps file
	 */
	public static BuildStepsGraph parseBuildSteps(File pkgDir) throws ParserConfigurationException, SAXException, IOException {
		File xmlFile = new File(new File(pkgDir, BUILDSTEPS_FOLDER), BUILDSTEPS_FILE);
		if (!xmlFile.exists()) {
			return null;
		}
		Document document = PlatformDefinitionParser.newDocumentBuilder().parse(xmlFile);
		BuildStepsGraph graph = new BuildStepsGraph();

		// Matches task elements at any depth, in document order.
		NodeList listTasks = document.getElementsByTagName(TASK_ELEMENT);
		for (int i = 0; i < listTasks.getLength(); i++) {
			Element eTask = (Element) listTasks.item(i);
			// The class attribute selects the task kind; when the attribute is missing, the
			// factory receives an empty string.
			ITask task = TaskFactory.createNewInternalTask(eTask.getAttribute(TASK_NAME_ATTR), null,
					eTask.getAttribute(TASK_CLASS_ATTR));
			// Tasks of an unknown class are left out
			if (task == null) {
				continue;
			}
			// Ids are taken from the file unchanged, and the edge pass resolves its source and
			// target values against them.
			task.setId(eTask.getAttribute(TASK_ID_ATTR));
			NodeList listDescriptions = eTask.getElementsByTagName(TASK_DESCRIPTION_ELEMENT);
			// Only the first description element is used; any others are ignored.
			if (listDescriptions.getLength() > 0) {
				task.setDescription(listDescriptions.item(0).getTextContent());
			}
			if (task instanceof IShellTask) {
				((IShellTask) task).setScriptName(eTask.getAttribute(TASK_SCRIPT_ATTR));
				((IShellTask) task).setFakeroot(eTask.getAttribute(TASK_FAKEROOT_ATTR).equals("true"));
			}
			// Settings are read into the task's own setting map before the task is added to the
			// graph.
			PlatformDefinitionParser.parseSettings(eTask, task.getSettingStore().getMapSettings());
			graph.addTask(task);
		}

		NodeList listEdges = document.getElementsByTagName(EDGE_ELEMENT);
		for (int i = 0; i < listEdges.getLength(); i++) {
			Element eEdge = (Element) listEdges.item(i);
			ITask source = graph.getTask(eEdge.getAttribute(EDGE_SOURCE_ATTR));
			ITask target = graph.getTask(eEdge.getAttribute(EDGE_TARGET_ATTR));
			// Both ends known gives a local edge, and a known source alone gives an external
			// dependency stored by id. An unknown source drops the edge without notice, including
			// edges from tasks skipped above for an unknown class.
			if (source != null && target != null) {
				graph.addDependencyEdge(source, target);
			} else if (source != null) {
				graph.addExternalDependency(source.getId(), eEdge.getAttribute(EDGE_TARGET_ATTR));
			}
		}
		return graph;
	}

	public static void create(File pkgDir, IPlatformPackage pkg) throws ParserConfigurationException, TransformerException {
		write(pkgDir, pkg);
	}

	/**
	 * Writes the tasks of the package and what each needs.
	 */
	public static void write(File pkgDir, IPlatformPackage pkg) throws ParserConfigurationException, TransformerException {
		BuildStepsGraph graph = pkg.getBuildStepsGraph();
		Document document = PlatformDefinitionParser.newDocumentBuilder().newDocument();
		Element eBuildSteps = document.createElement(BUILDSTEPS_ELEMENT);
		document.appendChild(eBuildSteps);

		// All tasks are written before any edge, matching the reader, which needs every task in
		// place before it resolves edges.
		for (ITask task : graph.getOrderedListTasks()) {
			Element eTask = document.createElement(TASK_ELEMENT);
			eTask.setAttribute(TASK_ID_ATTR, task.getId());
			eTask.setAttribute(TASK_CLASS_ATTR, task.getClassId());
			eTask.setAttribute(TASK_NAME_ATTR, task.getName());
			// script and fakeroot are written only for shell tasks, and parseBuildSteps reads them
			// back only for shell tasks.
			if (task instanceof IShellTask) {
				eTask.setAttribute(TASK_SCRIPT_ATTR, ((IShellTask) task).getScriptName());
				eTask.setAttribute(TASK_FAKEROOT_ATTR, Boolean.toString(((IShellTask) task).isFakeroot()));
			}
			// A null description writes no element, so on reading setDescription is not called.
			if (task.getDescription() != null) {
				Element eDescription = document.createElement(TASK_DESCRIPTION_ELEMENT);
				eDescription.setTextContent(task.getDescription());
				eTask.appendChild(eDescription);
			}
			PlatformDefinitionParser.writeSettings(document, eTask, task.getSettingStore().getMapSettings());
			eBuildSteps.appendChild(eTask);
		}
		// The first inner loop writes only children that are own tasks. The second writes each id
		// from getDependencyTaskIdFrom, and on reading such an id becomes an external dependency
		// when no task in the file has it.
		for (ITask task : graph.getOrderedListTasks()) {
			for (ITask child : graph.getChildrenOf(task)) {
				if (graph.isOwnTask(child)) {
					writeEdge(document, eBuildSteps, task.getId(), child.getId());
				}
			}
			for (String childId : graph.getDependencyTaskIdFrom(task)) {
				writeEdge(document, eBuildSteps, task.getId(), childId);
			}
		}
		File folder = new File(pkgDir, BUILDSTEPS_FOLDER);
		// Creates the buildsteps folder and any missing parents; it does nothing when they already
		// exist.
		folder.mkdirs();
		PlatformDefinitionParser.writeDocument(document, new File(folder, BUILDSTEPS_FILE));
	}

	private static void writeEdge(Document document, Element parent, String sourceId, String targetId) {
		Element eEdge = document.createElement(EDGE_ELEMENT);
		eEdge.setAttribute(EDGE_SOURCE_ATTR, sourceId);
		eEdge.setAttribute(EDGE_TARGET_ATTR, targetId);
		parent.appendChild(eEdge);
	}
}
