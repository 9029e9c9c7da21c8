package fr.ac6.platform.core.buildsteps.tasks;

/**
 * Fetches the source of a package.
 */
public interface IFetchTask extends ITask {

}
