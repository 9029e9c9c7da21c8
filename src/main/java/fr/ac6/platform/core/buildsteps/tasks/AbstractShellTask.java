/*
 * Builds and runs a bash command line for a task's script and maps its exit code to EXECUTION_DONE
 * or EXECUTION_FAIL. The script is looked up first among the package's local scripts, then in the
 * platform's global scripts folder, then in the plug-in's internal scripts folder. getParams folds
 * that script's text into the task's fingerprint. When fakeroot is on, one state file per package
 * is loaded and saved around each run, so ownership recorded by earlier runs carries over.
 */
package fr.ac6.platform.core.buildsteps.tasks;

import fr.ac6.linux.utils.LinuxUtils;
import fr.ac6.platform.PlatformPlugin;
import fr.ac6.platform.core.buildsteps.tasks.tags.TaskTag;
import fr.ac6.platform.definitions.IPlatformPackage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A task that runs a bash script with the task's environment, under fakeroot when asked. The
 * script's output is kept in [tag folder]/.ac6_build/[task id].log, out of the installed files.
 */
public abstract class AbstractShellTask extends AbstractTask implements IShellTask {

	private String scriptName;

	private boolean fakeroot;

	private File fakerootFile;

	public AbstractShellTask() {
		super();
	}

	public AbstractShellTask(String name, IPlatformPackage pkg) {
		super(name, pkg);
	}

	@Override
	public String getScriptName() {
		return scriptName;
	}

	@Override
	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	@Override
	public boolean isFakeroot() {
		return fakeroot;
	}

	@Override
	public void setFakeroot(boolean fakeroot) {
		this.fakeroot = fakeroot;
	}

	public void setFakerootFile(File fakerootFile) {
		this.fakerootFile = fakerootFile;
	}

	/**
	 * @return the fakeroot state file of the package, in the tag folder's TaskTag.TAG_FOLDER
	 */
	public File getDefaultFakerootFile() {
		return new File(new File(getTagParentFolder(), TaskTag.TAG_FOLDER), getPackage().getId() + ".fakeroot");
	}

	@Override
	public String findScript() {
		IFile scriptIFile = findScriptIFile();
		if (scriptIFile != null) {
			return scriptIFile.getLocation().toOSString();
		}
		// Falls back to the plug-in's script folder with no existence check. If
		// getInternalScriptsLoc returns null, the File constructor treats the script name as a
		// path relative to the working directory.
		return new File(LinuxUtils.getInternalScriptsLoc(), getScriptName()).getAbsolutePath();
	}

	@Override
	public IFile findScriptIFile() {
		// A local script is used only when it exists; otherwise the global scripts folder is
		// checked.
		IFile scriptIFile = getPlatform().getLocalScript(getScriptName(), getPackage());
		if (scriptIFile != null && scriptIFile.exists()) {
			return scriptIFile;
		}
		scriptIFile = getPlatform().getGlobalScriptsIFolder().getFile(getScriptName());
		return scriptIFile.exists() ? scriptIFile : null;
	}

	@Override
	public File getScript() {
		return new File(findScript());
	}

	@Override
	public int execute(IProgressMonitor monitor) {
		List<String> command = new ArrayList<String>();
		if (isFakeroot()) {
			// A state file set through setFakerootFile wins over the package default.
			File stateFile = (fakerootFile != null) ? fakerootFile : getDefaultFakerootFile();
			// The parent folder must exist before fakeroot can save its state there.
			stateFile.getParentFile().mkdirs();
			command.add("fakeroot");
			// -i is passed only once the file exists. For example, a package's first fakeroot run
			// only saves with -s, and later runs load and then save the same file.
			if (stateFile.exists()) {
				command.add("-i");
				command.add(stateFile.getAbsolutePath());
			}
			command.add("-s");
			command.add(stateFile.getAbsolutePath());
			// -- ends fakeroot's options, so bash and the script path follow as the command to
			// run.
			command.add("--");
		}
		command.add("bash");
		command.add(getScript().getAbsolutePath());
		try {
			File tagFolder = getTagParentFolder();
			// Creates the folder for the log file; without it, start throws an IOException when it
			// opens the redirect target.
			new File(tagFolder, TaskTag.TAG_FOLDER).mkdirs();
			// stderr is merged into stdout so the log holds both, and the log file is overwritten
			// on each run.
			ProcessBuilder builder = new ProcessBuilder(command).directory(tagFolder).redirectErrorStream(true)
					.redirectOutput(new File(new File(tagFolder, TaskTag.TAG_FOLDER), getId() + ".log"));
			// The child gets only the task's variables and none from the Eclipse process, so any
			// variable the script needs, PATH included, must come from getMapEnvp.
			builder.environment().clear();
			for (Map.Entry<String, String> entry : getMapEnvp().entrySet()) {
				// Null values are skipped because the process environment map rejects nulls.
				if (entry.getValue() != null) {
					builder.environment().put(entry.getKey(), entry.getValue());
				}
			}
			// Blocks until the script ends; exit code 0 means success, and any other code means
			// failure.
			return builder.start().waitFor() == 0 ? EXECUTION_DONE : EXECUTION_FAIL;
		} catch (IOException | InterruptedException e) {
			PlatformPlugin.logException(e, "Task error", "Cannot run " + getScriptName() + " of " + getId());
			return EXECUTION_FAIL;
		}
	}

	/**
	 * The script's name and content, the fakeroot flag and the task's and package's settings: a
	 * change of one makes the task outdated.
	 */
	@Override
	protected String getParams() {
		String content;
		try {
			content = new String(Files.readAllBytes(getScript().toPath()));
		} catch (IOException e) {
			// A missing or unreadable script counts as empty content, so the fingerprint still
			// builds.
			content = "";
		}
		// The TreeMap copies sort entries by key, so the text does not depend on map order; for
		// example, {A=1, B=2} comes out the same either way.
		return getScriptName() + "\n" + content + "\n" + isFakeroot() + "\n" + new TreeMap<String, String>(getTaskEnvp()) + "\n"
				+ (getPackage() != null ? new TreeMap<String, String>(getPackage().getSettingStore().getMapSettingValue()) : "");
	}
}
