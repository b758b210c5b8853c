/*
 * Keeps the download and preload directories for items and creates a "tmp" folder under the
 * download directory on demand.
 */
package com.cylazo.utils.downloads;

import java.io.File;

public class FileStorage implements Storage {
	private File downloadPath;
	private File preloadPath;

	public FileStorage(File downloadPath, File preloadPath) {
		this.downloadPath = downloadPath;
		this.preloadPath = preloadPath;
	}

	@Override
	public File getDownloadPath() {
		return downloadPath;
	}

	@Override
	public File getDownloadTempPath() {
		// Every call checks for the temp folder and creates it when missing; a failed mkdir is
		// ignored and the path is still returned.
		File tempDir = new File(downloadPath, "tmp");
		if (!tempDir.isDirectory()) tempDir.mkdir();
		return tempDir;
	}

	@Override
	public File getPreloadPath() {
		return preloadPath;
	}

}
