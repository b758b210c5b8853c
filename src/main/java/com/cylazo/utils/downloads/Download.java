/*
 * Contract for the low-level transfer object that a Downloader hands to its background thread,
 * covering plain fetches, cancellation and item archive downloads.
 */
package com.cylazo.utils.downloads;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.DigestException;
import java.util.List;

public interface Download {

	void downloadToFile(URL url, File output) throws IOException, InterruptedException;

	String download(URL url) throws IOException, InterruptedException;

	/**
	 * Cancels the transfer; once this has been called, Downloader.isDownloadInProgress reports
	 * false even if the worker thread is still alive.
	 */
	void interrupt();

	boolean isInterrupted();

	/**
	 * Item treats the first returned name as a file in its temp download directory, so a normal
	 * return must give at least one name.
	 */
	List<String> downloadHDB(Item item, ProgressListener progressListener) throws IOException, InterruptedException, DigestException;

	List<String> downloadZip(Item item, ProgressListener progressListener) throws IOException, InterruptedException, DigestException;

}
