/*
 * Defines a shell task that runs populate_sysroot.sh under fakeroot. Each constructor sets the
 * same description, script name and fakeroot flag and differs only in how the name and package are
 * given. execute points the fakeroot state file at .fakeroot inside the target sysroot, then hands
 * over to the inherited shell execution. The tag parent folder follows the owning package: the
 * native sysroot for native packages, the target sysroot otherwise.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A common generic populate_sysroot task
 */
public class PopulateSysrootTask extends AbstractShellTask implements IPopulateSysrootTask {

	public static final String SUPER_ID = "fr.ac6.platform.default.task.populateSysrootTask";

	public PopulateSysrootTask() {
		super();
		this.setName("Populate sysroot");
		this.setDescription("Populating the sysroot");
		this.setScriptName("populate_sysroot.sh");
		this.setFakeroot(true);
	}

	public PopulateSysrootTask(IPlatformPackage pkg) {
		super("Populate sysroot", pkg);
		this.setDescription("Populating the sysroot");
		this.setScriptName("populate_sysroot.sh");
		this.setFakeroot(true);
	}

	public PopulateSysrootTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
		this.setDescription("Populating the sysroot");
		this.setScriptName("populate_sysroot.sh");
		this.setFakeroot(true);
	}

	@Override
	public String getClassId() {
		return SUPER_ID;
	}

	@Override
	public int execute(IProgressMonitor monitor) {
		// update the fakeroot file to be updated every time the task execute
		this.setFakerootFile(new File(getPlatform().getTargetSysrootIFolder().getFile(".fakeroot").getLocationURI()));

		// The inherited execution runs only after the fakeroot file has been set, so the script
		// sees the sysroot's fakeroot state.
		return super.execute(monitor);
	}

	@Override
	public File getTagParentFolder() {
		if(getPackage() != null){
			if (getPackage().isNative())
				return new File(getPlatform().getNativeSysrootIFolder().getLocationURI());
			else
				return new File(getPlatform().getTargetSysrootIFolder().getLocationURI());
		}else{
			// Without a package there is no native flag to choose a sysroot, so null is returned
			// and callers must handle it.
			return null;
		}
	}
}
