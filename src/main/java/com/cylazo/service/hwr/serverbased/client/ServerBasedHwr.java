/*
 * Runs handwriting recognition on a remote server: it opens a connection through a Client, asks
 * for a session, then sends ink as recognition requests, each tagged with a request id, and blocks
 * the caller until a reply arrives or a timeout passes. Replies arrive on the MessageListener
 * callback, which fills concurrent maps keyed by request id and counts down the latch the waiting
 * caller holds. Successful results are queued and read later with getRecognizedResult. connect
 * must run before recognize, which refuses to send without a session, and disconnect ends the
 * session before dropping the connection. Two sends in a row with no recognize reply, both timing
 * out, tear the connection down through the same path as a transport exception.
 */
package com.cylazo.service.hwr.serverbased.client;

import com.cylazo.service.hwr.common.OnConnectionChangedListener;
import com.cylazo.service.hwr.common.utils.Converter;
import com.cylazo.service.hwr.common.utils.DebugLog;
import com.cylazo.service.hwr.packet.DhwrOrientation;
import com.cylazo.service.hwr.packet.DhwrOrientation.Orientation;
import com.cylazo.service.hwr.packet.DhwrPacketData;
import com.cylazo.service.hwr.packet.DhwrPacketData.DhwrCommandType;
import com.cylazo.service.hwr.packet.DhwrRecognizeInformation;
import com.cylazo.service.hwr.packet.DhwrRecognizeInformation.DhwrInk;
import com.cylazo.service.hwr.packet.DhwrRecognizeInformation.DhwrStroke;
import com.cylazo.service.hwr.packet.DhwrRecognizeResult;
import com.cylazo.service.hwr.packet.DhwrResponsePacket;
import com.cylazo.service.hwr.packet.DhwrServerData.DhwrErrorCode;
import com.cylazo.service.hwr.packet.DhwrServerStatus;
import com.cylazo.service.hwr.packet.DhwrSessionRequestSet;
import com.cylazo.service.hwr.packet.DhwrSessionResponseSet;
import com.cylazo.service.hwr.packet.DhwrSetting;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerBasedHwr implements IOpenAPIHwr, IServerBasedHwr {
	public static final String LOG_TAG = "SDHWR";
	private static final String defaultModelName = "test";

    private static final int defaultRecognizeTimeoutMillis = 2500;
	private static final int MAX_RETRY_COUNT = 2;
	
	public final static long DEFAULT_REQUEST_SESSION_TIMEOUT_MILLISECONDS	= 2500;
	
	/**
	 * Set when a session request succeeds, cleared when the session ends, and copied into every
	 * recognize packet.
	 */
	UUID sessionId;
	String availableLanguages = "";
	protected int mSavedPort = -1;
	protected String mSavedHost = null;
	protected String mSavedKey = null;
	protected String mModelName = null;
	CountDownLatch sessionLatch = null;
	/**
	 * Starts at Integer.MIN_VALUE, so the first id from incrementAndGet is MIN_VALUE + 1; past
	 * MAX_VALUE the AtomicInteger wraps to MIN_VALUE, which nextRequestId mirrors.
	 */
	private AtomicInteger requestIdCounter = new AtomicInteger(Integer.MIN_VALUE);
	/**
	 * Id of the latest request whose result was collected or that timed out; written under the
	 * instance lock.
	 */
	int lastReturnedId = Integer.MIN_VALUE;
	/**
	 * Holds a latch only while its caller is still waiting; the reply handler treats a missing
	 * entry as a timed-out request.
	 */
	final ConcurrentHashMap<Integer, CountDownLatch> pendingLatches = new ConcurrentHashMap<Integer, CountDownLatch>();
	/**
	 * Only successful replies land here, while errorCodes gets the code of every reply;
	 * collectResult or onRecognizeTimeout removes both entries.
	 */
	final ConcurrentHashMap<Integer, DhwrResponsePacket> responsePackets = new ConcurrentHashMap<Integer, DhwrResponsePacket>();
	final ConcurrentHashMap<Integer, DhwrErrorCode> errorCodes = new ConcurrentHashMap<Integer, DhwrErrorCode>();
	/**
	 * Successful results in completion order, drained one at a time by getRecognizedResult.
	 */
	private final BlockingQueue<DhwrResponsePacket> resultQueue = new LinkedBlockingQueue<DhwrResponsePacket>();

	/**
	 * Written both by calling threads and by the reply callback.
	 */
	protected DhwrServerStatus server = DhwrServerStatus.DISCONNECTED;

	protected Client client;

	protected DhwrRecognizeInformation.DhwrStroke mStroke;
	protected DhwrSetting mSetting;

	private int recognizeTimeoutMillis = defaultRecognizeTimeoutMillis;
	private long requestSessionTimeoutMillis = DEFAULT_REQUEST_SESSION_TIMEOUT_MILLISECONDS;
	protected com.cylazo.service.hwr.common.OnConnectionChangedListener listener = new com.cylazo.service.hwr.common.OnConnectionChangedListener();

	/**
	 * Counts sends since the last recognize reply of any kind; onRecognizeTimeout tears the
	 * connection down once it reaches MAX_RETRY_COUNT.
	 */
	AtomicInteger retryCount = new AtomicInteger(0);

	protected MessageListener mListener = new MessageListener() {
		@Override
		public void exceptionCaught (Throwable cause) {
			DebugLog.printLog (DebugLog.LogLevel.ERROR, "exception Caught : " + cause.getClass().getName());
			StackTraceElement[] elements = cause.getStackTrace();
			for (StackTraceElement element : elements) {
				DebugLog.printLog (DebugLog.LogLevel.ERROR, "" + element);
			}
			// Disconnects only while connected, so onDisconnected fires once per connection. The
			// session ends with the connection.
			if (client.isConnected()) {
				client.disconnect();
				server = DhwrServerStatus.DISCONNECTED;
				listener.onDisconnected();
			}
		}

		@Override
		public void messageRecieved (Object packet) {
			// Every message from the client is assumed to be a DhwrPacketData; anything else
			// throws ClassCastException here.
			DhwrPacketData res = (DhwrPacketData)packet;
			switch (res.commandType) {
			case RESULT_REQUEST_SESSION:
				DhwrSessionResponseSet sessionSet = (DhwrSessionResponseSet)res.data;
				DebugLog.printLog (DebugLog.LogLevel.DEBUG, "RESULT_REQUEST_SESSION acknowledged : " + sessionSet.errorCode.name());
				
				DhwrErrorCode err = sessionSet.errorCode;
				if (err == DhwrErrorCode.SUCCESS) {
					sessionId = sessionSet.session;
					availableLanguages = sessionSet.availableLanguage;
					server = DhwrServerStatus.SESSION;
					listener.onSessionCreated();
				} else {
					listener.onSessionFailed (Converter.convertErrorCode(err));
					DebugLog.printLog(DebugLog.LogLevel.ERROR, "REQUEST_SESSION fail : " + sessionSet.errorCode.name());
				}

				// The latch is null when no thread is waiting, for example after a timeout, and
				// then only the session state is updated.
				if (sessionLatch != null) {
					sessionLatch.countDown();
				}
				break;
			case RESULT_RECOGNIZE:
				DebugLog.printLog(DebugLog.LogLevel.DEBUG, "RESULT_RECOGNIZE : RetryCount set 0");
				// Any recognize reply, even an error, resets the count, since it shows the
				// connection still answers.
				retryCount.set(0);

				DhwrRecognizeResult recogRes = (DhwrRecognizeResult)res.data;
				DebugLog.printLog (DebugLog.LogLevel.DEBUG, "SEND_USER_DATA acknowledged : "
						+ recogRes.errorCode.name() + "{" + Integer.toHexString(res.requestId) + "}, ["
						+ Integer.toHexString (lastReturnedId) + "]");
				// A reply whose latch was already removed by a timeout is dropped before it
				// touches the maps, so a late result cannot linger there.
				CountDownLatch latch = pendingLatches.get(res.requestId);
				if (latch == null) {
				    DebugLog.printLog(DebugLog.LogLevel.WARN, "already TIME OUTTED requestId : " + Integer.toHexString(res.requestId));
				    return;
			    }
				
				// On failure only the code is stored, so collectResult returns it without queuing
				// anything.
				if (recogRes.errorCode == DhwrErrorCode.SUCCESS) {
					responsePackets.put (res.requestId, new DhwrResponsePacket (res.requestId, recogRes.result) );
					errorCodes.put(res.requestId, recogRes.errorCode);
				} else {
					errorCodes.put(res.requestId, recogRes.errorCode);
				}

				// 내부 메모리 해제
				pendingLatches.remove(res.requestId);
				// Counted down only after the maps are filled, so the woken caller finds the
				// result.
				latch.countDown();
				break;
			case RESULT_TERMINATE_SESSION:
				sessionId = null;
				availableLanguages = "";
				server = DhwrServerStatus.CONNECTED;
				listener.onSessionTerminated();
				// Read into a local because the waiting thread nulls the field once its wait ends,
				// which could otherwise happen between the check and the call.
				CountDownLatch terminateLatch = sessionLatch;
				if (terminateLatch != null) {
					terminateLatch.countDown();
				}
				break;
			default:
				break;
			}
		}
	};

	public ServerBasedHwr(final String host, final int port, final String modelName, Client handWritingClient) {
		// Delegates with an empty key.
		this (host, port, "", modelName, handWritingClient);
    }

	public ServerBasedHwr(final String host, final int port, final String key, final String modelName,
                          Client handWritingClient) {
		mSavedHost = host;
		mSavedPort = port;
		mSavedKey = key;

		// A null model name falls back to the default.
		mModelName = modelName != null ? modelName : defaultModelName;
		mStroke = new DhwrStroke();
		mSetting = new DhwrSetting();
		client = handWritingClient;
		
		// Registers the callback so replies from this client reach this instance; setHWRClient
		// does the same when the client is swapped.
		client.setMsgCallback(mListener);
	}

	@Override
	public void putInkData (DhwrInk ink) {
	}
	
	@Override
	public void setAttribute (DhwrSetting setting) {
		mSetting = setting;
	}
	
	@Override
	public DhwrServerStatus connectServer() {
		// Only opens the transport: the status field and the listener are left untouched, and the
		// returned status is a constant.
		if (client.connect(mSavedHost, mSavedPort)) {
			return server.CONNECTED;
		} else {
			return server.DISCONNECTED;
		}
	}
	
	@Override
	public DhwrServerStatus disconnectServer() {
		if (client.disconnect()) {
			return server.DISCONNECTED;
		} else {
			return server.CONNECTED;
		}
	}
	
	@Override
	public DhwrServerStatus connect() {
		// Blocks up to the session timeout; if no session results, from either failure or timeout,
		// the connection is closed again.
		if (client.connect(mSavedHost, mSavedPort)) {
			listener.onConnected ();
		}
		// Checks isConnected rather than the connect result, so an already open connection still
		// gets a session request.
		if (client.isConnected()) {
			requestSession (mSavedKey);
			
			if (hasSession() == false) {
				this.disconnect();
			}
		}
		
		// SESSION on success; otherwise whatever disconnect left, usually DISCONNECTED.
		return server;
	}

	@Override
	public DhwrServerStatus disconnect() {
		// The session is ended first, waiting up to a second, because its request travels over the
		// connection closed below.
		if (hasSession()) {
			terminateSession();
		}

		if (client.disconnect()) {
			server = DhwrServerStatus.DISCONNECTED;
			listener.onDisconnected ();
		}
		// Returns the client's view of the status, not the field set above.
		return client.serverStatus();
	}

	@Override
	public void destroy() {
		client.destory();
	}
	
	@Override
	public String availableLanguageList() {
		return availableLanguages;
	}

	/**
	 * get timeout millis seconds to recognize.
	 *
	 * @return millis seconds
	 */
	public int getRecognizeTimeout() {
		return recognizeTimeoutMillis;
	}

	/**
	 * get timeout millis seconds to request for session.
	 *
	 * @return millis seconds
	 */
	public long getRequestSessionTimeout() {
		return requestSessionTimeoutMillis;
	}
	
	@Override
	public boolean hasSession() {
		return server == DhwrServerStatus.SESSION;
	}
	
	protected boolean isOlderThanReturnedId (int requestId) {
		int lastId = lastReturnedId;
		// Example: last id 10, request 5 gives true; last id 10, request -5 gives false; last id
		// -3, request -7 gives true.
		return (requestId < lastId)
				&& (requestId >= 0 || lastId <= 0);
	}

	@Override
	public DhwrErrorCode recognize(DhwrInk ink) {
		// Empty ink returns NO_RESULT without sending, and the session check comes first.
		if (hasSession() == false) {
			return DhwrErrorCode.SESSION_FAIL;
		}

		if (ink == null || ink.isEmpty()) {
			return DhwrErrorCode.NO_RESULT;
		}

		int requestId = requestIdCounter.incrementAndGet();
		DhwrPacketData packet = buildRecognizeRequest(requestId, ink);
		if (sendAndAwaitResponse(requestId, packet)) {
			return collectResult(requestId);
		} else {
			onRecognizeTimeout(requestId);
			return DhwrErrorCode.CONNECTION_TIMEOUT;
		}
	}

	@Override
	public DhwrErrorCode recognizeOpenAPI(DhwrInk ink) {
		// No session check here, so the packet may carry a null session id.
		if (ink == null || ink.isEmpty()) {
			return DhwrErrorCode.NO_RESULT;
		}

		int requestId = requestIdCounter.incrementAndGet();
		DhwrPacketData packet = buildRestApiRecognizeRequest(requestId, ink);
		if (sendAndAwaitResponse(requestId, packet)) {
			return collectResult(requestId);
		} else {
			onRecognizeTimeout(requestId);
			return DhwrErrorCode.CONNECTION_TIMEOUT;
		}
	}

	@Override
	public DhwrErrorCode recognize(int recogId, DhwrInk ink) {
		if (hasSession() == false) {
			return DhwrErrorCode.SESSION_FAIL;
		}
		
		if (ink == null || ink.isEmpty()) {
			return DhwrErrorCode.NO_RESULT;
		}
		
		DhwrPacketData packet = buildRecognizeRequest(recogId, ink);
		if (sendAndAwaitResponse(recogId, packet)) {
			return collectResult(recogId);
		} else {
			onRecognizeTimeout(recogId);
			return DhwrErrorCode.CONNECTION_TIMEOUT;
		}
	}
	
	@Override
	public void setCoordinate(int orientation) {
		Orientation degree = DhwrOrientation.Orientation.INCREASING;
		Orientation direction = DhwrOrientation.Orientation.INCREASING;
		if (hasSession() == false) {
			return;
		}
		switch (orientation) {
		case 1:
			degree = DhwrOrientation.Orientation.DECREASING;
			break;
		case 2:
			direction = DhwrOrientation.Orientation.DECREASING;
			break;
		case 3:
			degree = DhwrOrientation.Orientation.DECREASING;
			direction = DhwrOrientation.Orientation.DECREASING;
			break;
		default:
			break;
		}
		// Changes the shared setting object that later recognize packets carry by reference.
		mSetting.setOrientation(new DhwrOrientation(degree, direction));
	}

	public void setHWRClient(Client handWritingClient) {
		client = handWritingClient;
		client.setMsgCallback(mListener);
	}

	@Override
	public void setKey(String key) {
		mSavedKey = key;

	}

	@Override
	public void setLogEnable() {
		DebugLog.setLogEnable(true);
	}

	@Override
	public void setLogDisable() {
		DebugLog.setLogEnable(false);
	}

	@Override
	public void setLogLevel(DebugLog.LogLevel level) {
		DebugLog.setLogLevel(level);
	}

	@Override
	public DhwrResponsePacket getRecognizedResult() {
		// Returns null when no result is waiting.
		DhwrResponsePacket res = resultQueue.poll();
		return res;
	}

	@Override
	public void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
		this.listener = listener;
	}

	public void setRecognizeTimeout (int millisecond) {
		// Zero or a negative value resets the timeout to 2500 ms.
		if (millisecond > 0 && millisecond <= Integer.MAX_VALUE) {
			this.recognizeTimeoutMillis = millisecond;
		} else {
			this.recognizeTimeoutMillis = defaultRecognizeTimeoutMillis;
		}
	}

	public void setRequestSessionTimeout (long millisecond) {
		// Zero or a negative value resets the timeout to 2500 ms.
		if (millisecond > 0 && millisecond <= Long.MAX_VALUE) {
			this.requestSessionTimeoutMillis = millisecond;
		} else {
			this.requestSessionTimeoutMillis = DEFAULT_REQUEST_SESSION_TIMEOUT_MILLISECONDS;
		}
	}

	private void onRecognizeTimeout(final int requestId) {
		DebugLog.printLog (DebugLog.LogLevel.WARN, "recognize TIMEOUT : " + Integer.toHexString (requestId));
		pendingLatches.remove (requestId);
		// A reply that took the latch just before it was removed leaves its result here.
		responsePackets.remove(requestId);
		errorCodes.remove(requestId);

		// Example: the first send raises the count to 1 and a timeout there passes; the next send
		// raises it to 2, and a second timeout reaches the limit.
		if(this.retryCount.get() >= MAX_RETRY_COUNT) {
			// Frame 2 is the method that called the caller: frame 0 is getStackTrace, frame 1
			// onRecognizeTimeout, frame 2 for example recognize.
			String logTag = this.getClass().getSimpleName() + "] " + Thread.currentThread().getStackTrace()[2].getMethodName();
			DebugLog.printLog(DebugLog.LogLevel.DEBUG, "[" + logTag + " - reach max retry count: " + retryCount.get());

			this.retryCount.set(0);

			// Goes through the callback, so the connection is closed and onDisconnected fires
			// once.
			mListener.exceptionCaught(new Exception("Network error."));
		}

		synchronized (this) {
			// Advances past the lost id the same way a collected result does.
			lastReturnedId = requestId;
		}
	}

	private DhwrErrorCode collectResult(int requestId) {
		DhwrErrorCode error = errorCodes.get(requestId);
		// A SUCCESS code without a stored packet becomes NO_RESULT; an error code is returned
		// without queuing.
		if (error == DhwrErrorCode.SUCCESS) {
			DhwrResponsePacket packet = responsePackets.get(requestId);
			if (packet == null) {
				error = DhwrErrorCode.NO_RESULT;
			} else {
				resultQueue.offer(packet);
			}
		}

		// Cleared after reading so the maps only hold ids still waiting.
		responsePackets.remove(requestId);
		errorCodes.remove(requestId);

		synchronized (this) {
			lastReturnedId = requestId;
		}

		return error;
	}

	private int nextRequestId(int requestId) {
		// Example: MAX_VALUE is followed by MIN_VALUE, 7 by 8.
		return requestId == Integer.MAX_VALUE ? Integer.MIN_VALUE : (requestId + 1);
	}

	private void releaseResponseLatch(int requestId) {
		// Releases the waiter for the id after the given one, if that id already has a stored
		// response and its latch is still registered.
		int nextRequestId = nextRequestId(requestId);
		if (!hasResponse(nextRequestId)) {
		    return;
	    }

	    CountDownLatch nextLatch = pendingLatches.get(nextRequestId);
	    if (nextLatch == null) {
            return;
        }

        pendingLatches.remove(nextRequestId);
        nextLatch.countDown();
	}

	private boolean hasResponse(int requestId) {
		return responsePackets.get(requestId) != null;
	}

	private boolean isExpectedRequestId(int requestId) {
		// Example: after lastReturnedId MAX_VALUE the expected id is MIN_VALUE.
		return requestId == nextRequestId(lastReturnedId);
	}

	private boolean sendAndAwaitResponse(int requestId, DhwrPacketData packet) {
		// Registered before sending so a fast reply finds the latch.
		CountDownLatch latch = new CountDownLatch(1);
		synchronized (this) {
			pendingLatches.put(requestId, latch);
		}

		DebugLog.printLog(DebugLog.LogLevel.DEBUG, "[" + Thread.currentThread().getId() + "]recognize requestId : "
				+ Integer.toHexString(requestId));
		client.sendMessageToServer(packet);

		// Counted per send and reset by any recognize reply.
		int retry = retryCount.incrementAndGet();
		String logTag = this.getClass().getSimpleName() + "] " + Thread.currentThread().getStackTrace()[2].getMethodName();
		DebugLog.printLog(DebugLog.LogLevel.DEBUG, "[" + logTag + " / RetryCount: " + retry);

		boolean isResponded = false;
		try {
			// False on timeout; an interrupt also leaves it false, so the caller treats it as a
			// timeout, and the interrupt flag is restored.
			isResponded = latch.await(getRecognizeTimeout(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		return isResponded;
	}

	private DhwrPacketData buildRestApiRecognizeRequest(final int requestId, final DhwrInk ink) {
		DhwrPacketData packet = new DhwrPacketData();
		packet.commandType = DhwrCommandType.SEND_RECOGNIZE_DATA_OF_RESTAPI;
		packet.data = toRecognizeInformation(ink);
		packet.requestId = requestId;
		return packet;
	}

	private DhwrPacketData buildRecognizeRequest(final int requestId, final DhwrInk ink) {
		DhwrPacketData packet = new DhwrPacketData();
		packet.commandType = DhwrCommandType.SEND_RECOGNIZE_DATA;
		packet.data = toRecognizeInformation(ink);
		packet.requestId = requestId;
		return packet;
	}

	private DhwrRecognizeInformation toRecognizeInformation(final DhwrInk ink) {
		DhwrRecognizeInformation inform = new DhwrRecognizeInformation();
		try {
			// Cloned so later changes to the caller's ink do not alter the request; a clone
			// failure is rethrown unchecked.
			inform.ink = (DhwrInk)ink.clone();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}

		inform.session = sessionId;
		// The setting travels by reference, so setCoordinate or setAttribute calls affect it.
		inform.setting = mSetting;
		return inform;
	}

	protected void requestSession(final String key) {
		DhwrPacketData packet = new DhwrPacketData();
		DhwrSessionRequestSet req = new DhwrSessionRequestSet();
		req.key = key;
		req.modelName = mModelName;
		
		packet.data = req;
		packet.commandType = DhwrCommandType.REQUEST_SESSION;
		
		requestSessionAndWait (packet);
	}

	private void requestSessionAndWait (final DhwrPacketData packet) {
		// The latch is made before the request goes out, so a quick reply finds it.
		sessionLatch = new CountDownLatch (1);
		client.sendMessageToServer(packet);

		try {
			// The outcome is not returned; callers read it through hasSession.
			sessionLatch.await(getRequestSessionTimeout(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			DebugLog.printLog(DebugLog.LogLevel.ERROR, e.getMessage());
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		// Cleared so a reply arriving after the wait only updates state.
		sessionLatch = null;
	}
	
	private void terminateSession() {
		DebugLog.printLog(DebugLog.LogLevel.DEBUG, "terminateSession");
		DhwrPacketData packet = new DhwrPacketData();
		packet.commandType = DhwrCommandType.TERMINATE_SESSION;
		packet.data = sessionId;
		// Reuses the session latch, which the termination reply counts down, with a fixed
		// one-second wait.
		sessionLatch = new CountDownLatch (1);
		client.sendMessageToServer(packet);
		
		try {
			sessionLatch.await(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			DebugLog.printLog(DebugLog.LogLevel.ERROR, e.getMessage());
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		sessionLatch = null;
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable escapes as is; the
		// RuntimeException return type lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
