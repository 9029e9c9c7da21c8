/*
 * Shell task that runs clean_sysroot.sh under fakeroot to remove a package's items from a sysroot.
 * Its history is kept in the native or target sysroot, depending on the package, and it always
 * counts as outdated.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jgrapht.experimental.dag.DirectedAcyclicGraph;
import org.jgrapht.graph.DefaultEdge;

public class CleanSysrootTask extends AbstractShellTask implements ICleanSysrootTask {

	public static final String SUPER_ID = "fr.ac6.platform.default.task.cleanSysrootTask";

	/* Constructors and IDs */

	public CleanSysrootTask() {
		super();
		this.setName("Clean sysroot");
		this.setDescription("Clean package items installed into sysroot");
		this.setScriptName("clean_sysroot.sh");
		this.setFakeroot(true);

	}

	public CleanSysrootTask(IPlatformPackage pkg) {
		super("Clean sysroot", pkg);
		this.setDescription("Clean package items installed into sysroot");
		this.setScriptName("clean_sysroot.sh");
		this.setFakeroot(true);

	}

	public CleanSysrootTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
		this.setDescription("Clean package items installed into sysroot");
		this.setScriptName("clean_sysroot.sh");
		this.setFakeroot(true);

	}

	/* Task class specifics */

	@Override
	public String getClassId() {
		return SUPER_ID;
	}

	@SuppressWarnings("null")
	@Override
	public int execute(IProgressMonitor monitor) {

		// The fakeroot file is always the target sysroot's .fakeroot, even for native packages,
		// and is set before the script runs.
		this.setFakerootFile(new File(this.getPlatform().getTargetSysrootIFolder().getFile(".fakeroot").getLocationURI()));
		return super.execute(monitor);
	}

	@Override
	public boolean isOutdated(DirectedAcyclicGraph<ITask, DefaultEdge> graph) {
		// Always true, so always_run, the tag and dependency hashes are never consulted.
		return true;
	}

	@Override
	public File getTagParentFolder() {
		// With no package there is no sysroot to choose, so null is returned.
		if (this.getPackage() != null) {
			if (this.getPackage().isNative()) {
				return new File(this.getPlatform().getNativeSysrootIFolder().getLocationURI());
			} else {
				return new File(this.getPlatform().getTargetSysrootIFolder().getLocationURI());
			}
		}
		return null;
	}
}
