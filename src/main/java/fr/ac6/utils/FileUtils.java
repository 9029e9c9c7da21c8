package fr.ac6.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * Deletes a file, or a folder with its content.
	 */
	public static void delete(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Cannot delete " + file.getAbsolutePath());
		}
	}

	/**
	 * @return the last segment of a path or URL, e.g. "foo-1.0.tar.gz" for
	 *         "http://host/foo-1.0.tar.gz"
	 */
	public static String getFileName(String location) {
		String path = location.replaceAll("[/\\\\]+$", "");
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
