package fr.ac6.platform.core.buildsteps.tasks;

/**
 * Imports the source of a package as a workspace project.
 */
public interface IImportTask extends ITask {

}
