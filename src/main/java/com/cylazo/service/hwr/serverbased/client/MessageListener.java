/*
 * Callback that receives exceptions and incoming messages passed on by HWRClientHandler.
 */
package com.cylazo.service.hwr.serverbased.client;

public interface MessageListener {
	public void exceptionCaught(Throwable t);
	public void messageRecieved(Object obj);
}
