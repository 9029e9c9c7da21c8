package fr.ac6.platform.core.buildsteps;

import fr.ac6.platform.core.buildsteps.tasks.ITask;

import fr.ac6.platform.definitions.IPlatformPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.experimental.dag.DirectedAcyclicGraph.CycleFoundException;
import org.jgrapht.graph.DefaultEdge;

/**
 * The tasks of a package and what they need. An edge goes from a task to a task it needs, which
 * may be a task of another package.
 */
public class BuildStepsGraph {

	private DirectedAcyclicGraph<ITask, DefaultEdge> graph = new DirectedAcyclicGraph<ITask, DefaultEdge>(DefaultEdge.class);

	/**
	 * Ids of the tasks of other packages that a task needs, by task id, until they are joined.
	 */
	private Map<String, Set<String>> mapExternalTaskIds = new TreeMap<String, Set<String>>();

	public DirectedAcyclicGraph<ITask, DefaultEdge> getGraph() {
		return graph;
	}

	public void addTask(ITask task) {
		graph.addVertex(task);
	}

	/**
	 * @return the task of this id, or null
	 */
	public ITask getTask(String id) {
		for (ITask task : getListTasks()) {
			if (task.getId().equals(id)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * @return the first task whose class id is superId, or null
	 */
	public ITask getTaskFromSuperId(String superId) {
		for (ITask task : getListTasks()) {
			if (task.getClassId().equals(superId)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * @return the first task of the graph's own package that is an instance of the class, or null
	 */
	public ITask getTaskFromClass(Class<?> taskClass) {
		for (ITask task : getListTasks()) {
			if (taskClass.isInstance(task)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * @return the tasks of the graph's own package, each before the tasks it needs
	 */
	public ArrayList<ITask> getListTasks() {
		ArrayList<ITask> list = new ArrayList<ITask>();
		for (Iterator<ITask> it = graph.iterator(); it.hasNext();) {
			ITask task = it.next();
			if (isOwnTask(task)) {
				list.add(task);
			}
		}
		return list;
	}

	/**
	 * @return the tasks of the graph's own package, each before the tasks it needs
	 */
	public List<ITask> getOrderedListTasks() {
		return getListTasks();
	}

	/**
	 * Orders beforeTask before task: task needs beforeTask.
	 */
	public void addTaskBefore(ITask task, ITask beforeTask) {
		addDependencyEdge(task, beforeTask);
	}

	/**
	 * Makes task need dependency, adding the tasks that the graph lacks.
	 * 
	 * @return false when the edge would make a cycle
	 */
	public boolean addDependencyEdge(ITask task, ITask dependency) {
		graph.addVertex(task);
		graph.addVertex(dependency);
		try {
			graph.addDagEdge(task, dependency);
			return true;
		} catch (CycleFoundException | IllegalArgumentException e) {
			return false;
		}
	}

	public void removeDependencyEdgesOf(ITask task, ITask dependency) {
		if (graph.containsVertex(task) && graph.containsVertex(dependency)) {
			graph.removeAllEdges(task, dependency);
			removeIfForeign(dependency);
		}
	}

	/**
	 * Removes the edges leading to the task.
	 */
	public void removeAllDependencyEdgesTo(ITask dependency) {
		if (graph.containsVertex(dependency)) {
			graph.removeAllEdges(new ArrayList<DefaultEdge>(graph.incomingEdgesOf(dependency)));
			removeIfForeign(dependency);
		}
		for (Set<String> ids : mapExternalTaskIds.values()) {
			ids.remove(dependency.getId());
		}
	}

	/**
	 * Records that the task needs a task of another package, known by its id only.
	 */
	public void addExternalDependency(String taskId, String externalTaskId) {
		mapExternalTaskIds.computeIfAbsent(taskId, k -> new TreeSet<String>()).add(externalTaskId);
	}

	/**
	 * Turns the recorded ids into edges to the tasks of the packages.
	 * 
	 * @return false when no id was recorded
	 */
	public boolean joinExternalTasks(Collection<IPlatformPackage> packages) {
		boolean recorded = false;
		for (String taskId : mapExternalTaskIds.keySet()) {
			recorded |= !mapExternalTaskIds.get(taskId).isEmpty();
			for (Iterator<String> it = mapExternalTaskIds.get(taskId).iterator(); it.hasNext();) {
				String externalId = it.next();
				for (IPlatformPackage pkg : packages) {
					ITask external = pkg.getBuildStepsGraph().getTask(externalId);
					if (external != null && getTask(taskId) != null && addDependencyEdge(getTask(taskId), external)) {
						it.remove();
						break;
					}
				}
			}
		}
		return recorded;
	}

	/**
	 * @return the tasks that the task needs
	 */
	public Set<ITask> getChildrenOf(ITask task) {
		Set<ITask> set = new TreeSet<ITask>();
		for (DefaultEdge edge : graph.outgoingEdgesOf(task)) {
			set.add(graph.getEdgeTarget(edge));
		}
		return set;
	}

	/**
	 * @return the tasks that need the task
	 */
	public Set<ITask> getParentsOf(ITask task) {
		Set<ITask> set = new TreeSet<ITask>();
		for (DefaultEdge edge : graph.incomingEdgesOf(task)) {
			set.add(graph.getEdgeSource(edge));
		}
		return set;
	}

	/**
	 * @return the ids of the tasks of other packages that the task needs
	 */
	public Set<String> getDependencyTaskIdFrom(ITask task) {
		Set<String> set = new TreeSet<String>();
		for (ITask child : getChildrenOf(task)) {
			if (!isOwnTask(child)) {
				set.add(child.getId());
			}
		}
		set.addAll(mapExternalTaskIds.getOrDefault(task.getId(), new TreeSet<String>()));
		return set;
	}

	/**
	 * A task of another package stays in the graph only while a task needs it.
	 */
	private void removeIfForeign(ITask task) {
		if (!isOwnTask(task) && graph.inDegreeOf(task) == 0) {
			graph.removeVertex(task);
		}
	}

	/**
	 * The own package is the one of the first task in graph order: a task that no other task
	 * needs, as a task of another package is needed by one of the graph while it stays.
	 */
	public boolean isOwnTask(ITask task) {
		Iterator<ITask> it = graph.iterator();
		IPlatformPackage own = it.hasNext() ? it.next().getPackage() : null;
		return own == null || own.equals(task.getPackage());
	}
}
