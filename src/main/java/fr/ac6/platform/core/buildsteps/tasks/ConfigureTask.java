/*
 * Has the same shape as the compile task but uses configure.sh, and it is also marked with
 * IConfigureTask. getClassId returns the configure class id shared by every instance.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

/**
 * Runs configure.sh: configure the package source.
 */
public class ConfigureTask extends AbstractShellTask implements IConfigureTask {

	public static final String SUPER_ID = "fr.ac6.platform.default.task.configureTask";

	public ConfigureTask() {
		super();
		this.setName("Configure");
		this.setDescription("Configure the package source");
		this.setScriptName("configure.sh");
	}

	public ConfigureTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
		this.setDescription("Configure the package source");
		this.setScriptName("configure.sh");
	}

	@Override
	public String getClassId() {
		return SUPER_ID;
	}
}
