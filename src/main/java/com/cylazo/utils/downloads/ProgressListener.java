/*
 * Callback for a single item download; Item calls onComplete or onFail after each attempt that is
 * not interrupted.
 */
package com.cylazo.utils.downloads;

public interface ProgressListener {
	void onComplete(LanguageInfo languageInfo);
	void onFail();
	void onProgress(int progress, int max);
}
