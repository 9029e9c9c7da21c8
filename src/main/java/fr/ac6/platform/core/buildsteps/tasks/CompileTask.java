/*
 * Binds the compile.sh script and the compile task class id to a shell task. The no-argument
 * constructor also sets the default name "Compile", while the other constructor takes its name
 * from the caller.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

/**
 * Runs compile.sh: compile the package source and install it into the install folder.
 */
public class CompileTask extends AbstractShellTask {

	public static final String SUPER_ID = "fr.ac6.platform.default.task.compileTask";

	public CompileTask() {
		super();
		this.setName("Compile");
		this.setDescription("Compile the package source and install it into the install folder");
		this.setScriptName("compile.sh");
	}

	public CompileTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
		this.setDescription("Compile the package source and install it into the install folder");
		this.setScriptName("compile.sh");
	}

	@Override
	public String getClassId() {
		return SUPER_ID;
	}
}
