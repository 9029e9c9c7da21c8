package fr.ac6.platform.core.buildsteps.tasks;

/**
 * Splits the installed files of a package into its sub-packages.
 */
public interface ISplitTask extends ITask {

}
