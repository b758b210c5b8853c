/*
 * Directories an Item uses for its downloaded archive, a preloaded copy, and a staging area for
 * downloads still in progress.
 */
package com.cylazo.utils.downloads;

import java.io.File;

public interface Storage {
	File getDownloadPath();

	File getPreloadPath();

	File getDownloadTempPath();
}
