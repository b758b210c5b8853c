/*
 * Base class for a Netty 3 TCP client that keeps a connection status alongside the most recent
 * connect attempt. The constructor starts in DISCONNECTED and builds a bootstrap over NIO channels
 * served by two cached thread pools. Call setMsgCallback before connecting so that new channels
 * get the message pipeline. createConnection blocks for up to five seconds on the asynchronous
 * connect and sets CONNECTED only when the resulting channel is actually connected.
 */
package com.cylazo.service.hwr.serverbased.client;

import com.cylazo.service.hwr.common.utils.DebugLog;
import com.cylazo.service.hwr.packet.DhwrServerStatus;

import java.net.SocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public abstract class Client {
	
	/**
	 * Holds the latest connect attempt; subclasses read its channel to disconnect, send and check
	 * liveness.
	 */
	protected ChannelFuture mFuture;
	protected ClientBootstrap mBootstrap;
	protected DhwrServerStatus serverStatus;
	
	public Client() {
		// init server status
		serverStatus = DhwrServerStatus.DISCONNECTED;
		
		// Configure the client.
		mBootstrap = new ClientBootstrap(
				new NioClientSocketChannelFactory(
						Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
	}
	
	public abstract boolean connect(String ip, int port);
	public abstract boolean disconnect();
	public abstract void sendMessageToServer(Object message);
	public abstract void destory();
	
	protected abstract boolean hasChannel();

	protected Channel createConnection(SocketAddress address) {
		try {
			// Start the connection attempt.
			mBootstrap.setOption("remoteAddress", address);
			// connect returns at once; the listener below only logs a failure and does not touch
			// the status.
			mFuture = mBootstrap.connect(); // asynchronous operation
			mFuture.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if (!future.isSuccess()) {
						DebugLog.printLog(DebugLog.LogLevel.WARN, "fail to create connection! " + future.getCause().getClass().getName());
					}
				}
			});
			
			// A true result means the attempt finished, successfully or not, so the channel may be
			// unconnected; it is still returned, and the status is left as it was.
			if (mFuture.await(5, TimeUnit.SECONDS)) {
				Channel channel = mFuture.getChannel();
				if (channel.isConnected()) {
					setConnected();
				}
				return channel;
				
			} else {
				DebugLog.printLog(DebugLog.LogLevel.WARN, "fail to create connection! : TIME OUT");
				// The attempt is dropped, so it cannot connect later untracked.
				mFuture.cancel();
				setDisconnected();
				return null;
			}
		} catch (InterruptedException e) {
			DebugLog.printLog(DebugLog.LogLevel.WARN, "fail to create connection! : " + e.getLocalizedMessage());
			// Restores the interrupt flag so the caller can still see that the thread was
			// interrupted.
			Thread.currentThread().interrupt();
			setDisconnected();
			return null;
		}
	}
	
	public boolean isConnected() {
		// Both checks are required: the status flag alone stays CONNECTED if the channel drops
		// without setDisconnected being called.
		if (serverStatus == DhwrServerStatus.CONNECTED && hasChannel()) {
			return true;
		} else {
			return false;
		}
	}
	
	public DhwrServerStatus serverStatus() {
		return serverStatus;
	}
	
	protected void setConnected() {
		this.serverStatus = DhwrServerStatus.CONNECTED;
	}
	
	protected void setDisconnected() {
		this.serverStatus = DhwrServerStatus.DISCONNECTED;
	}
	
	/**
	 * Only channels created by later connect calls pick up this factory, so set it before
	 * connecting.
	 */
	public void setMsgCallback(MessageListener callback) {
		// Set up the pipeline factory.
		mBootstrap.setPipelineFactory(new HWRClientPipelineFactory(callback));
	}

}
