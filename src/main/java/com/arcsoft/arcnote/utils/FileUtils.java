package com.arcsoft.arcnote.utils;

import java.io.File;
import java.text.DecimalFormat;

import com.arcsoft.arcnote.UTILS;

public class FileUtils {

	/** Size in bytes, 0 when the file does not exist. */
	public static int getFileSize(String path) {
		if (path == null)
			return 0;
		return (int) new File(path).length();
	}

	/** Bytes as "B", "KB" or "MB" text, e.g. 1536 gives "1.50KB". */
	public static String formetFileSize(int size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return df.format(size / 1024.0) + "KB";
		return df.format(size / (1024.0 * 1024.0)) + "MB";
	}

	/** Deletes a file or a folder with everything in it. */
	public static void deleteFilesInteratively(String path) {
		UTILS.deleteDirectory(new File(path));
	}
}
