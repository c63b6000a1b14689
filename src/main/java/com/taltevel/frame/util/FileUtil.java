/*
 * Fixes the app's folder under external storage once, when the class loads. Deletes single files
 * or whole folder trees, throwing IOException when something can't be removed.
 */
package com.taltevel.frame.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * The app's folder on external storage, and file removal.
 */
public class FileUtil {
	public static final String APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/appon";

	/** The text of the last network error, which the download alert shows. */
	public static String networkError = "";

	public static void delFile(String path) throws IOException {
		File file = new File(path);
		// A missing path or a directory is skipped without error; only a regular file that fails
		// to delete throws.
		if (file.isFile() && !file.delete()) {
			throw new IOException("Can't delete " + path);
		}
	}

	/** Deletes the folder at path with all that it holds. */
	public static void delFilePath(String path) throws IOException {
		File dir = new File(path);
		// listFiles returns null for a missing path, a plain file or an unreadable folder, so the
		// loop is skipped and only the final delete applies.
		File[] children = dir.listFiles();
		// Children go first because a folder must be empty before it can be deleted. A missing
		// path ends without error.
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					delFilePath(child.getPath());
				} else {
					delFile(child.getPath());
				}
			}
		}
		if (dir.exists() && !dir.delete()) {
			throw new IOException("Can't delete " + path);
		}
	}
}
