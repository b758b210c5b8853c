/*
 * Netty upstream handler that passes each caught exception's cause and each received message
 * object to a single MessageListener. setListener must be called before any events arrive, because
 * both callbacks use the listener directly.
 */
package com.cylazo.service.hwr.serverbased.client;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class HWRClientHandler extends SimpleChannelUpstreamHandler{
	private MessageListener listener;
	
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e){
		listener.exceptionCaught(e.getCause());
	}
	
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
	{
		listener.messageRecieved(e.getMessage());
	}
	
	public void setListener(MessageListener listener){
		this.listener = listener;
	}
}
