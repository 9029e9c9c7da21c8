package fr.ac6.platform.core.buildsteps.tasks;

import java.io.File;

import org.eclipse.core.resources.IFile;

/**
 * A task that runs a shell script.
 */
public interface IShellTask extends ITask {

	public String getScriptName();

	public void setScriptName(String scriptName);

	public boolean isFakeroot();

	public void setFakeroot(boolean fakeroot);

	/**
	 * @return the path of the script: the package's local one, else the platform's one, else the
	 *         plug-in's internal one
	 */
	public String findScript();

	/**
	 * @return the script in the workspace, or null when it is only an internal script
	 */
	public IFile findScriptIFile();

	public File getScript();
}
