/*
 * Wraps one message: a command from DhwrCommandType, an int request id, and a payload typed only
 * as Object, so nothing here binds a payload class to a command.
 */
package com.cylazo.service.hwr.packet;

import java.io.Serializable;

public class DhwrPacketData implements Serializable {
	
	private static final long serialVersionUID = 23987420398479203L;

	public enum DhwrCommandType {
		SEND_RECOGNIZE_DATA,
		REQUEST_SESSION,
		TERMINATE_SESSION,
		RESULT_REQUEST_SESSION,
		RESULT_RECOGNIZE,
		RESULT_TERMINATE_SESSION,
		SEND_RECOGNIZE_DATA_OF_RESTAPI
	}
	
	public DhwrCommandType commandType;
	public int requestId;
	public Object data;
}
