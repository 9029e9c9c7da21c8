/*
 * Internal task that hands the package to its type's factory to import it as an Eclipse project.
 * It then creates the _install/.ac6_build folder inside that project.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class ImportTask extends AbstractInternalTask implements IImportTask {

	public static final String SUPER_ID = "fr.ac6.platform.default.task.importTask";

	/* Constructors and IDs */

	public ImportTask() {
		super();
		this.setName("Import");
		this.setDescription("Import the package source into Eclipse project");
	}

	public ImportTask(IPlatformPackage pkg) {
		super("Import", pkg);
		this.setDescription("Import the package source into Eclipse project");
	}

	public ImportTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
		this.setDescription("Import the package source into Eclipse project");
	}

	/* Task class specifics */
	/**
	 * @param monitor
	 * @return 0 if done, -1 on failure
	 */
	@SuppressWarnings("null")
	@Override
	public int execute(IProgressMonitor monitor) {

		// The platform is set on the factory before importAsIProject is called.
		this.getPackage().getType().getFactory().setPlatform(this.getPlatform());
		IProject project = this.getPackage().getType().getFactory().importAsIProject(this.getPackage(), monitor);
		// Success needs a project that exists; the result of mkdirs is not checked, so failing to
		// create the folder does not fail the task. "_install" is the folder
		// AbstractTask.getTagParentFolder uses for history.
		if (null != project && project.exists()) {
			/* Create the build status dir in the imported project */
			(new File(project.getLocation().toOSString(),
					"_install" + File.separatorChar + ".ac6_build")).mkdirs();

			return EXECUTION_DONE;
		}
		return EXECUTION_FAIL;
	}

	@Override
	public String getClassId() {
		return SUPER_ID;
	}
}
