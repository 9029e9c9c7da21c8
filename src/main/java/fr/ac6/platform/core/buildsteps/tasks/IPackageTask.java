package fr.ac6.platform.core.buildsteps.tasks;

/**
 * Packages the sub-packages of a package into the platform feeds.
 */
public interface IPackageTask extends ITask {

}
