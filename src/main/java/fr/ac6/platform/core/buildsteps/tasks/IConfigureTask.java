package fr.ac6.platform.core.buildsteps.tasks;

/**
 * Configures the source of a package before it is compiled.
 */
public interface IConfigureTask extends ITask {

}
