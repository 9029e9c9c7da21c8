package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

/**
 * The last task of a package: building the package means running what it needs.
 */
public class BuildLabelTask extends AbstractLabelTask {

	public static final String SUPER_ID = "fr.ac6.platform.default.task.buildLabelTask";

	public BuildLabelTask() {
		super();
		this.setName("Build");
		this.setDescription("Build the package");
	}

	public BuildLabelTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
		this.setDescription("Build the package");
	}

	@Override
	public String getClassId() {
		return SUPER_ID;
	}
}
