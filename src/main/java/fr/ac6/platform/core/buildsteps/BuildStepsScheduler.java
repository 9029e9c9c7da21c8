package fr.ac6.platform.core.buildsteps;

import fr.ac6.platform.core.PlatformProject;
import fr.ac6.platform.core.buildsteps.tasks.ITask;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * Runs a target task and the tasks it needs, across packages, the needed tasks first. A task that
 * is not outdated is skipped, unless it is the target and the scheduler forces it. The build stops
 * at the first failed task.
 */
public class BuildStepsScheduler {

	private PlatformProject platform;

	private ITask targetTask;

	private boolean force;

	private List<ITask> listTasks = new ArrayList<ITask>();

	public BuildStepsScheduler(PlatformProject platform, ITask targetTask, boolean force) {
		this.platform = platform;
		this.targetTask = targetTask;
		this.force = force;
		addTask(targetTask);
		for (ITask task : listTasks) {
			task.setPlatform(platform);
			task.setStatus(ITask.STATUS_WAIT);
		}
	}

	/**
	 * Adds the tasks that the task needs, then the task. A task's edges are those of its own
	 * package's graph.
	 */
	private void addTask(ITask task) {
		if (listTasks.contains(task)) {
			return;
		}
		DirectedAcyclicGraph<ITask, DefaultEdge> graph = getGraph(task);
		for (DefaultEdge edge : graph.outgoingEdgesOf(task)) {
			addTask(graph.getEdgeTarget(edge));
		}
		listTasks.add(task);
	}

	/**
	 * @return the graph of the task's package, or a graph of the task alone when the package's
	 *         graph lacks it (a clean sysroot task made for the occasion)
	 */
	private DirectedAcyclicGraph<ITask, DefaultEdge> getGraph(ITask task) {
		DirectedAcyclicGraph<ITask, DefaultEdge> graph = (task.getPackage() != null ? task.getPackage() : platform)
				.getBuildStepsGraph().getGraph();
		if (!graph.containsVertex(task)) {
			graph = new DirectedAcyclicGraph<ITask, DefaultEdge>(DefaultEdge.class);
			graph.addVertex(task);
		}
		return graph;
	}

	/**
	 * Runs the tasks in the caller's thread and tells the listeners of BuildStepsManager.
	 * 
	 * @return ITask.EXECUTION_DONE, or ITask.EXECUTION_FAIL when a task failed
	 */
	public int run(IProgressMonitor monitor) {
		BuildStepsManager manager = BuildStepsManager.getDefault();
		manager.fireHasStarted(this);
		for (ITask task : listTasks) {
			DirectedAcyclicGraph<ITask, DefaultEdge> graph = getGraph(task);
			if (!(force && task.equals(targetTask)) && !task.isOutdated(graph)) {
				task.setStatus(ITask.STATUS_ALREADY_DONE);
				manager.fireHasChanged();
				continue;
			}
			task.setStatus(ITask.STATUS_ONGOING);
			manager.fireHasChanged();
			if (monitor.isCanceled() || task.execute(monitor) != ITask.EXECUTION_DONE) {
				task.setStatus(ITask.STATUS_FAIL);
				manager.fireHasChanged();
				manager.fireHasFailed();
				return ITask.EXECUTION_FAIL;
			}
			task.update(graph);
			task.saveHistory();
			task.setStatus(ITask.STATUS_OK);
			manager.fireHasChanged();
		}
		manager.fireHasFinished();
		return ITask.EXECUTION_DONE;
	}
}
