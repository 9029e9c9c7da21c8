package fr.ac6.platform.core.buildsteps.tasks;

/**
 * Installs the files of a package into its sysroot.
 */
public interface IPopulateSysrootTask extends ITask {

}
