package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

/**
 * A task that runs Java code of the plug-in rather than a script.
 */
public abstract class AbstractInternalTask extends AbstractTask {

	public AbstractInternalTask() {
		super();
	}

	public AbstractInternalTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
	}

	@Override
	protected String getParams() {
		return getClassId();
	}
}
