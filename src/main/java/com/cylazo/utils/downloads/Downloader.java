/*
 * Runs one download job at a time on its own thread. download() creates a fresh HttpDownload and
 * starts a thread that passes it to the subclass's onDownload hook. cancelDownload(),
 * isDownloadInProgress() and blockUntilComplete() act on that thread and transfer. The thread and
 * currentDownload fields are shared between the caller and the worker, so the methods that touch
 * both are synchronized.
 */
package com.cylazo.utils.downloads;

public abstract class Downloader {
	private Thread thread;
	private Download currentDownload;
	private boolean success = false;

	public Downloader() {
	}

	protected abstract void onDownload(Download download);

	/**
	 * Waits for the worker thread to end when one is running. If the waiting thread is itself
	 * interrupted, the InterruptedException is caught and the method returns early without saying
	 * so.
	 */
	public void blockUntilComplete() {
		try {
			Thread current = thread;
			if (isDownloadInProgress() && current != null) {
				current.join();
			}
		} catch (InterruptedException e) {
		}
	}

	public synchronized void cancelDownload() {
		if (isDownloadInProgress()) {
			// Both are interrupted so that a blocking wait in the thread and the transfer's own
			// loop each see the cancel.
			thread.interrupt();
			currentDownload.interrupt();
		}
	}

	public synchronized void download() {
		// A second call while a job is running is ignored, so the listener passed in by the caller
		// applies to the job already running.
		if (isDownloadInProgress()) return;
		currentDownload = new HttpDownload();
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				onDownload(currentDownload);
			}
		});
		thread.start();
	}

	public boolean getSuccess() {
		return success;
	}

	public synchronized boolean isDownloadInProgress() {
		// True only while the worker thread is alive and its transfer has not been interrupted, so
		// a cancelled job counts as finished at once.
		return thread != null && thread.isAlive() && !currentDownload.isInterrupted();
	}

	/**
	 * Clearing the thread makes isDownloadInProgress false, so the next download() call may start
	 * a new job.
	 */
	public synchronized void setComplete() {
		thread = null;
	}

	public void setProgressListener(ProgressListener progressListener) {
		// Does nothing before the first download(), because instanceof is false for a null
		// currentDownload.
		if (currentDownload instanceof HttpDownload) {
			((HttpDownload)currentDownload).setProgressListener(progressListener);
		}
	}

	public void setSuccess(boolean isSuccess) {
		success = isSuccess;
	}
}
