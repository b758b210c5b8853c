/*
 * Base for server replies, holding one error code.
 */
package com.cylazo.service.hwr.packet;

import java.io.Serializable;

public class DhwrServerData implements Serializable {
	
	private static final long serialVersionUID = 2910859904155544029L;
	
	public enum DhwrErrorCode {
		SUCCESS,
		SESSION_FAIL,
		ENGINE_ERROR,
		NOT_SUPPORT_MODEL,
		NOT_SUPPORT_LANGUAGE,
		INVALID_KEY,
		INVALID_SETTING,
		NO_RESULT,
		CONNECTION_TIMEOUT
	}
	
	/**
	 * Starts as SUCCESS, so a reply whose code is never set reads as success.
	 */
	public DhwrErrorCode errorCode = DhwrErrorCode.SUCCESS;
	
	
}
