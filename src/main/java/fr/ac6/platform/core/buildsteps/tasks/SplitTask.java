/*
 * Defines a shell task that runs split.sh under fakeroot to split generated files into
 * development, debug and docs sub-packages. The three constructors set the same description,
 * script name and fakeroot flag, differing only in name and package. execute resets the fakeroot
 * file to the inherited default before delegating. Its tag parent folder is the platform project's
 * feeds folder, which is created on demand.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class SplitTask extends AbstractShellTask implements ISplitTask {

	public static final String SUPER_ID = "fr.ac6.platform.default.task.splitTask";

	public SplitTask() {
		super();
		this.setName("Split");
		this.setDescription("Split the generated files into development, debug, docs subentity");
		this.setScriptName("split.sh");
		this.setFakeroot(true);
	}

	public SplitTask(IPlatformPackage pkg) {
		super("Split", pkg);
		this.setDescription("Split the generated files into development, debug, docs subentity");
		this.setScriptName("split.sh");
		this.setFakeroot(true);
	}

	public SplitTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
		this.setDescription("Split the generated files into development, debug, docs subentity");
		this.setScriptName("split.sh");
		this.setFakeroot(true);
	}

	@Override
	public String getClassId() {
		return SUPER_ID;
	}


	@Override
	public int execute(IProgressMonitor monitor) {
		// update the fakeroot file to be updated every time the task execute
		this.setFakerootFile(getDefaultFakerootFile());

		// The default fakeroot file is set just before delegating, so the inherited execution uses
		// it rather than any file set earlier.
		return super.execute(monitor);
	}

	/**
	 * @see AbstractTask#getTagParentFolder()
	 */
	@Override
	public File getTagParentFolder() {
		// the directory must exist
		File feedsFolder = new File(getPlatform().getIProject().getFolder("feeds").getLocationURI());
		// mkdirs also creates any missing parent folders; its boolean result is not checked before
		// the path is returned.
		if (!feedsFolder.exists())
			feedsFolder.mkdirs();

		return feedsFolder;
	}
}
