/*
 * Declares what a buildable platform item exposes: editable name, version and description, an
 * Eclipse project binding, an internal install location, and a replaceable build-steps graph.
 */
package fr.ac6.platform.definitions;

import fr.ac6.platform.core.buildsteps.BuildStepsGraph;

import org.eclipse.core.resources.IProject;

public interface IPlatformBuildable {

	/**
	 * The id is read-only at this level.
	 */
	public String getId();

	public String getName();

	public void setName(String name);

	public String getVersion();

	public void setVersion(String version);

	public String getDescription();

	public void setDescription(String description);

	public IProject getIProject();

	public void setIProject(IProject project);

	public String getInternalInstallLoc();

	public BuildStepsGraph getBuildStepsGraph();

	public void setBuildStepsGraph(BuildStepsGraph graph);

}
