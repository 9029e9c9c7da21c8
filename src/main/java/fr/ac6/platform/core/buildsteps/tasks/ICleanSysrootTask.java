package fr.ac6.platform.core.buildsteps.tasks;

/**
 * Removes the files of a package from its sysroot.
 */
public interface ICleanSysrootTask extends ITask {

}
