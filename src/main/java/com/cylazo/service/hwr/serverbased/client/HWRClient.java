/*
 * Concrete client that serialises connect, disconnect, send and destory on the instance lock,
 * since they all share mFuture and the status. connect returns at once if already connected.
 * destory disconnects and then releases the bootstrap's thread pools. sendMessageToServer reuses
 * the stored remote address to reconnect a dropped channel before writing.
 */
package com.cylazo.service.hwr.serverbased.client;

import com.cylazo.service.hwr.packet.DhwrServerStatus;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

public class HWRClient extends Client {
	
	@Override
	synchronized public  boolean connect(String ip, int port) {
		if (isConnected()) {
			return true;
		}
		Channel channel = createConnection(new InetSocketAddress(ip, port));
		if (channel == null) {
			return false;
		} else {
			return channel.isConnected();
		}
	}
	
	@Override
	synchronized public void destory() {
		disconnect();
		mBootstrap.releaseExternalResources();
	}
	
	@Override
	synchronized public boolean disconnect() {
		// An already disconnected client counts as a successful disconnect.
		if (serverStatus == DhwrServerStatus.DISCONNECTED) {
			return true;
		}
		ChannelFuture mFuture = this.mFuture;
		if (mFuture == null) {
			setDisconnected();
			return true;
		}
		Channel channel = mFuture.getChannel();
		if (channel == null) {
			setDisconnected();
			return true;
		}
		if (channel.isConnected()) {
			channel.disconnect();
			setDisconnected();
		}
		
		// If the channel was not connected, the status is left unchanged and true is returned.
		return !channel.isConnected();
	}
	
	/**
	 * True only when a connect attempt exists and its channel is connected; isConnected relies on
	 * this.
	 */
	protected boolean hasChannel() {
		ChannelFuture mFuture = this.mFuture;
		if (mFuture == null) {
			return false;
		} else if (mFuture.getChannel() == null) {
			return false;
		} else {
			return this.mFuture.getChannel().isConnected();
		}
	}
		
	@Override
	synchronized public void sendMessageToServer(Object message) {
		// Needs an earlier connect; if no attempt was ever made, mFuture is null here.
		Channel channel = mFuture.getChannel();
		if (!channel.isConnected()) {
			// With no argument, connect uses the remoteAddress option that createConnection set.
			// The write below runs even if this reconnect is still pending or has failed.
			ChannelFuture future = mFuture = mBootstrap.connect();
			try {
				future.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			channel = mFuture.getChannel();
			if (channel.isConnected()) {
				setConnected();
			}
		}
		channel.write(message);
	}
}
