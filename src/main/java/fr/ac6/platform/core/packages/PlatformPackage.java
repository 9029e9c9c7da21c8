package fr.ac6.platform.core.packages;

import fr.ac6.platform.core.PlatformManager;
import fr.ac6.platform.core.RawPlatformPackage;
import fr.ac6.platform.core.buildsteps.tasks.BuildLabelTask;
import fr.ac6.platform.core.buildsteps.tasks.CompileTask;
import fr.ac6.platform.core.buildsteps.tasks.ConfigureTask;
import fr.ac6.platform.core.buildsteps.tasks.FetchShellTask;
import fr.ac6.platform.core.buildsteps.tasks.ImportTask;
import fr.ac6.platform.core.buildsteps.tasks.PackageTask;
import fr.ac6.platform.core.buildsteps.tasks.PopulateSysrootTask;
import fr.ac6.platform.core.buildsteps.tasks.SplitTask;

/**
 * A package of any registered type. Label packages only have their build label; the others fetch,
 * import, configure, compile, populate the sysroot, split and package their source.
 */
public class PlatformPackage extends AbstractPlatformPackage {

	public static final String[] DEFAULT_TASK_SEQUENCE = { FetchShellTask.SUPER_ID, ImportTask.SUPER_ID,
			ConfigureTask.SUPER_ID, CompileTask.SUPER_ID, PopulateSysrootTask.SUPER_ID, SplitTask.SUPER_ID,
			PackageTask.SUPER_ID, BuildLabelTask.SUPER_ID };

	public static final String[] LABEL_TASK_SEQUENCE = { BuildLabelTask.SUPER_ID };

	public PlatformPackage(String typeId, String name, String version, String rev) {
		super(name, version, rev);
		setTypeId(typeId);
		generateDefaultTaskSequence();
	}

	/**
	 * A package read without build steps gets the default ones.
	 */
	public PlatformPackage(RawPlatformPackage rawPkg) {
		super(rawPkg);
		if (getBuildStepsGraph().getListTasks().isEmpty()) {
			generateDefaultTaskSequence();
		}
	}

	private void generateDefaultTaskSequence() {
		generateTaskSequence(PlatformManager.isLabelPackage(this) ? LABEL_TASK_SEQUENCE : DEFAULT_TASK_SEQUENCE);
	}
}
