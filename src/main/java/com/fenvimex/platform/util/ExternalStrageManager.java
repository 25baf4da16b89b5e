package com.fenvimex.platform.util;

import com.fenvimex.platform.NPLog;
import com.fenvimex.util.ExternalStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the NP platform on external storage.
 */
public final class ExternalStrageManager {
	private ExternalStrageManager() {
	}

	/**
	 * Writes data to fileName in the folder dir of the app's external files, replacing any file
	 * of that name.
	 * @return the file, or null when storage is not writable or the write fails
	 */
	public static File WriteFile(String dir, String fileName, byte[] data) {
		String path = ExternalStorageManager.CheckCreateDirectory(dir, true);
		if (path == null) {
			return null;
		}
		File file = new File(path, fileName);
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(data);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			NPLog.d("Platform", "ExternalStrageManager.WriteFile: " + e);
			return null;
		}
		return file;
	}
}
