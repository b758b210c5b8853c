/*
 * Operations for the open API: connect and disconnect returning the server status, apply settings,
 * add ink and fetch the recognized result, or recognize ink in one call that returns an error
 * code.
 */
package com.cylazo.service.hwr.serverbased.client;

import com.cylazo.service.hwr.packet.DhwrRecognizeInformation;
import com.cylazo.service.hwr.packet.DhwrResponsePacket;
import com.cylazo.service.hwr.packet.DhwrServerData;
import com.cylazo.service.hwr.packet.DhwrServerStatus;
import com.cylazo.service.hwr.packet.DhwrSetting;

/**
 * @hide
 */
public interface IOpenAPIHwr {

	DhwrServerStatus connectServer();
	DhwrServerStatus disconnectServer();
	
	void setAttribute(DhwrSetting dhwrSetting);

	void putInkData(DhwrRecognizeInformation.DhwrInk dhwrInkData);
	DhwrResponsePacket getRecognizedResult();
	
	DhwrServerData.DhwrErrorCode recognizeOpenAPI(DhwrRecognizeInformation.DhwrInk dhwrInkData);
}
