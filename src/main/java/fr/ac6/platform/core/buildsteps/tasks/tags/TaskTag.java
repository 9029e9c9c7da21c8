package fr.ac6.platform.core.buildsteps.tasks.tags;

import fr.ac6.platform.core.buildsteps.tasks.ITask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;

/**
 * The record of a task's last successful run: the sha1 of its source id, task id, params, poison
 * and the sha1s of the tasks it needs. The task is outdated when the sha1 of the current values
 * differs.
 */
public class TaskTag {

	public static final String TAG_FOLDER = ".ac6_build";

	public static final String TAG_EXTENSION = ".tag";

	private String sha1;

	public TaskTag(String sha1) {
		this.sha1 = sha1;
	}

	/**
	 * @return the recorded sha1, or null when the task never ran or was reset
	 */
	public String getSha1() {
		return sha1;
	}

	public boolean isOutdated(String sourceId, String taskId, String params, String poison,
			Map<ITask, String> mapDependencyTasks) {
		return sha1 == null || !sha1.equals(computeSha1(sourceId, taskId, params, poison, mapDependencyTasks));
	}

	public void updateTag(String sourceId, String taskId, String params, String poison,
			Map<ITask, String> mapDependencyTasks) {
		sha1 = computeSha1(sourceId, taskId, params, poison, mapDependencyTasks);
	}

	public void reset() {
		sha1 = null;
	}

	/**
	 * Writes the sha1 into [folder]/.ac6_build/[taskId].tag, or deletes that file after a reset.
	 * A task without a tag folder, such as the label of a package without sources, keeps no tag.
	 */
	public void saveTag(File folder, String taskId) throws IOException, CoreException {
		if (folder == null) {
			return;
		}
		File tagFile = getTagFile(folder, taskId);
		if (sha1 == null) {
			Files.deleteIfExists(tagFile.toPath());
		} else {
			tagFile.getParentFile().mkdirs();
			Files.write(tagFile.toPath(), sha1.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static File getTagFile(File folder, String taskId) {
		return new File(new File(folder, TAG_FOLDER), taskId + TAG_EXTENSION);
	}

	private static String computeSha1(String sourceId, String taskId, String params, String poison,
			Map<ITask, String> mapDependencyTasks) {
		StringBuilder input = new StringBuilder();
		input.append(sourceId).append('\n').append(taskId).append('\n').append(params).append('\n').append(poison);
		for (Map.Entry<ITask, String> entry : mapDependencyTasks.entrySet()) {
			input.append('\n').append(entry.getKey().getId()).append('=').append(entry.getValue());
		}
		return sha1(input.toString());
	}

	public static String sha1(String input) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(input.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
