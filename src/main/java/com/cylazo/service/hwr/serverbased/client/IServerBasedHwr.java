package com.cylazo.service.hwr.serverbased.client;

import com.cylazo.service.hwr.common.OnConnectionChangedListener;
import com.cylazo.service.hwr.common.utils.DebugLog;
import com.cylazo.service.hwr.packet.DhwrRecognizeInformation;
import com.cylazo.service.hwr.packet.DhwrResponsePacket;
import com.cylazo.service.hwr.packet.DhwrServerData;
import com.cylazo.service.hwr.packet.DhwrServerStatus;
import com.cylazo.service.hwr.packet.DhwrSetting;

/**
 * @hide
 */
public interface IServerBasedHwr {

	/**
	 * Set coordinate
	 */
	void setCoordinate(int coordinate);

	/**
	 * Set log disable
	 */
	void setLogDisable();

	/**
	 * Set log enable
	 */
	void setLogEnable();

	/**
	 * Set log level with DebugLog.LogLevel.
	 * @param logLevel
	 */
	void setLogLevel(DebugLog.LogLevel logLevel);	

	/**
	 * Add ink information and ask a recognition.
	 * @param dhwrInkData
	 */
	DhwrServerData.DhwrErrorCode recognize(DhwrRecognizeInformation.DhwrInk dhwrInkData);

	/**
	 * Add ink information and ask a recognition with coordinate.
	 * @param dhwrCoordinate
	 * @param dhwrInkData
	 */
	DhwrServerData.DhwrErrorCode recognize(int dhwrCoordinate, DhwrRecognizeInformation.DhwrInk dhwrInkData);
	
	/**
	 * Add ink information.
	 * @param dhwrInkData
	 */
	void putInkData(DhwrRecognizeInformation.DhwrInk dhwrInkData);
	
	/**
	 * Get the recognized result.
	 */
	DhwrResponsePacket getRecognizedResult();

	/**
	 * Request available language list.
	 * @return languageList in String  
	 */
	String availableLanguageList();

	/**
	 * Set recognize setting
	 * @param dhwrSetting
	 */
	void setAttribute(DhwrSetting dhwrSetting);

	/**
	 * Disconnect socket channel.
	 * @return DhwrServerStatus
	 */
	DhwrServerStatus disconnect();

	/**
	 * Connect
	 * @return DhwrServerStatus
	 */
	DhwrServerStatus connect();
	
	/**
	 * Set OnConnectionChangedListener.
	 * @param listener
	 */
	void setOnConnectionChangedListener(OnConnectionChangedListener listener);	
	
	/**
	 * Check if a connection is connected or not.
	 */
	boolean hasSession();
	
	/**
	 * Destroy the client.
	 */
	void destroy();

	/**
	 * Set key.
	 * @param key
	 */
	void setKey(String key);

}
