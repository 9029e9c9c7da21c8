package fr.ac6.platform.parsers.buildsteps;

import fr.ac6.platform.core.buildsteps.tasks.tags.TaskTag;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TaskTagParser {

	/**
	 * @return the tag saved in the folder, or an empty tag when there is none
	 */
	public static TaskTag parse(File folder, String taskId) throws IOException {
		File tagFile = TaskTag.getTagFile(folder, taskId);
		if (folder == null || !tagFile.exists()) {
			return new TaskTag(null);
		}
		return new TaskTag(new String(Files.readAllBytes(tagFile.toPath()), StandardCharsets.UTF_8).trim());
	}
}
