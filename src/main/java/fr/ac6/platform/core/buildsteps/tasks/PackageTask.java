/*
 * Shell task that runs package.sh to package a project. Its history is kept in the platform
 * project's "feeds" folder.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class PackageTask extends AbstractShellTask implements IPackageTask {

	public static final String SUPER_ID = "fr.ac6.platform.default.task.packageTask";

	/* Constructors and IDs */
	public PackageTask() {
		super();
		this.setName("Package");
		this.setDescription("Package the project");
		this.setScriptName("package.sh");
	}

	public PackageTask(IPlatformPackage pkg) {
		super("Package", pkg);
		this.setDescription("Package the project");
		this.setScriptName("package.sh");
	}

	public PackageTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
		this.setDescription("Package the project");
		this.setScriptName("package.sh");
	}

	/* Task class specifics */

	@Override
	public String getClassId() {
		return SUPER_ID;
	}

	@Override
	public int execute(IProgressMonitor monitor) {
	
		// Runs the shell task unchanged.
		return super.execute(monitor);
	}

	/* Overriding parameters */

	@SuppressWarnings("null")
	@Override
	public File getTagParentFolder() {
		// Uses the platform project's feeds folder rather than the package's project, so the
		// package tasks of all packages share one folder and only their ids tell their histories
		// apart.
		return new File(this.getPlatform().getIProject().getFolder("feeds").getLocationURI());
	}
}
