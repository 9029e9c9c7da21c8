package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.platform.definitions.IPlatformPackage;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A task that does nothing but gather the tasks it needs under one name.
 */
public abstract class AbstractLabelTask extends AbstractTask {

	public AbstractLabelTask() {
		super();
	}

	public AbstractLabelTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
	}

	@Override
	public int execute(IProgressMonitor monitor) {
		return EXECUTION_DONE;
	}

	@Override
	protected String getParams() {
		return getClassId();
	}
}
