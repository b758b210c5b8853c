/*
 * Lazily builds two shared HWR engines, with the server engine holding the mobile engine and the
 * device model, and returns one of them by mode.
 */
package com.cylazo.service.hwr.common;

import android.os.Build;

import com.cylazo.service.hwr.common.utils.DebugLog;
import com.cylazo.service.hwr.mobile.MDHWR;
import com.cylazo.service.hwr.serverbased.SDHWR;

public class EngineFactory {

	public static final int newServerCreate = 0;
	public static final int newMobileCreate = 1;

	private static HWR mobileEngine = null;
	private static HWR serverEngine = null;
	/**
	 * Read only when the mobile engine is first built, so setLibraryPath must run before the first
	 * createEngine call.
	 */
	private static String libraryPath;

	public static HWR createEngine(int mode) {
		if(mobileEngine == null) {
			mobileEngine = new MDHWR(libraryPath);
		}
		if(serverEngine == null) {
			serverEngine = new SDHWR(mobileEngine, Build.MODEL);
		}

		DebugLog.setHandler(new FixedAndroidHandler());

		if(mode == EngineFactory.newServerCreate) {
			return serverEngine;
		} else if(mode == EngineFactory.newMobileCreate) {
			return mobileEngine;
		}
		
		// Any other mode returns null, though both engines are still built.
		return null;
	}

	public static void setLibraryPath(String path) {
		libraryPath = path;
	}

}
