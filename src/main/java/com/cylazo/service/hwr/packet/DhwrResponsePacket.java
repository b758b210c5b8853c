/*
 * Pairs a response id with a recognition result tree; unlike the neighbouring packet classes, it
 * does not implement Serializable.
 */
package com.cylazo.service.hwr.packet;

import com.cylazo.service.hwr.packet.DhwrRecognizeResult.DhwrResult;

public class DhwrResponsePacket {
	public int responseId;
	public DhwrResult dhwrResult;
	
	public DhwrResponsePacket( int responseId, DhwrResult dhwrResult ) {
		this.responseId = responseId;
		this.dhwrResult = dhwrResult;
	}
}
