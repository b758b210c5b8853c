/*
 * Maps a server error code to an integer result code, and several codes share one value:
 * NOT_SUPPORT_LANGUAGE and SESSION_FAIL both give 11.
 */
package com.cylazo.service.hwr.common.utils;

import com.cylazo.service.hwr.packet.DhwrServerData;

public class Converter {

	public static int convertErrorCode(DhwrServerData.DhwrErrorCode code){
		switch (code) {
		case CONNECTION_TIMEOUT:
			return 15;
		case ENGINE_ERROR:
			return 14;
		case INVALID_KEY:
			return 13;
		case INVALID_SETTING:
			return 6;
		case NO_RESULT:
			return 1;
		case NOT_SUPPORT_LANGUAGE:
			return 11;
		case NOT_SUPPORT_MODEL:
			return 7;
		case SESSION_FAIL:
			return 11;
		case SUCCESS:
			return 0;
		// Any constant not listed gives 13, the same as INVALID_KEY; a null code throws
		// NullPointerException at the switch.
		default:
			return 13;
		}
	}
}
