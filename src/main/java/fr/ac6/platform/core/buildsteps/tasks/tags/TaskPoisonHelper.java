package fr.ac6.platform.core.buildsteps.tasks.tags;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The poison of a task is a passphrase kept in [folder]/.ac6_build/[taskId].poison. Changing it
 * makes the task outdated.
 */
public class TaskPoisonHelper {

	private static final String POISON_EXTENSION = ".poison";

	/**
	 * @return the passphrase, or "" when there is none
	 */
	public static String getPoisonPassphrase(File folder, String taskId) {
		File poisonFile = getPoisonFile(folder, taskId);
		try {
			return poisonFile.exists() ? new String(Files.readAllBytes(poisonFile.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			return "";
		}
	}

	public static void updatePoison(File folder, String taskId) {
		if (folder == null) {
			return;
		}
		File poisonFile = getPoisonFile(folder, taskId);
		poisonFile.getParentFile().mkdirs();
		try {
			Files.write(poisonFile.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static File getPoisonFile(File folder, String taskId) {
		return new File(new File(folder, TaskTag.TAG_FOLDER), taskId + POISON_EXTENSION);
	}
}
