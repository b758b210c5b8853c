/*
 * Unit tests of ServerBasedHwr's reply handling, with a Client subclass in place of the network.
 * RecordingClient records each packet sent and, when it answers, calls the listener ServerBasedHwr
 * registered before sendMessageToServer returns, so the reply is handled on the same call. The
 * tests cover matching a reply to its request id, the recognize timeout with its late reply
 * dropped, and a network error ending the session.
 */
package com.cylazo.service.hwr.serverbased.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cylazo.service.hwr.packet.DhwrPacketData;
import com.cylazo.service.hwr.packet.DhwrPacketData.DhwrCommandType;
import com.cylazo.service.hwr.packet.DhwrPoint;
import com.cylazo.service.hwr.packet.DhwrRecognizeInformation.DhwrInk;
import com.cylazo.service.hwr.packet.DhwrRecognizeInformation.DhwrStroke;
import com.cylazo.service.hwr.packet.DhwrRecognizeResult;
import com.cylazo.service.hwr.packet.DhwrServerData.DhwrErrorCode;
import com.cylazo.service.hwr.packet.DhwrServerStatus;
import com.cylazo.service.hwr.packet.DhwrSessionResponseSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/**
 * ServerBasedHwr's handling of the server's replies, fed straight to its listener. The session
 * is refused as it is without a key; requests that need none are answered by the test.
 */
public class ServerBasedHwrRepliesTest {

    /** Records what the client sends; replies come from the test. */
    static class RecordingClient extends Client {
        /**
         * Every packet passed to sendMessageToServer, in order; tests read the last one to learn
         * the request id.
         */
        final List<DhwrPacketData> sent = new ArrayList<>();
        /**
         * The callback ServerBasedHwr registers through setMsgCallback; tests also call it
         * directly to inject replies.
         */
        MessageListener listener;
        /**
         * When false, recognition requests get no reply, which is how a request is made to time
         * out.
         */
        boolean answerRecognition = true;
        /**
         * Error code put into every session reply; the default refuses the session.
         */
        DhwrErrorCode sessionReply = DhwrErrorCode.INVALID_KEY;

        /**
         * The connection methods only change the base class's connected state, so no socket is
         * ever opened.
         */
        @Override public boolean connect(String ip, int port) { setConnected(); return true; }
        @Override public boolean disconnect() { setDisconnected(); return true; }
        @Override public void destory() { }
        @Override protected boolean hasChannel() { return true; }
        @Override public void setMsgCallback(MessageListener callback) { listener = callback; }

        @Override
        public void sendMessageToServer(Object message) {
            DhwrPacketData packet = (DhwrPacketData) message;
            sent.add(packet);
            // Session replies always carry request id 0 and a fresh random session id.
            if (packet.commandType == DhwrCommandType.REQUEST_SESSION) {
                DhwrSessionResponseSet reply = new DhwrSessionResponseSet();
                reply.errorCode = sessionReply;
                reply.session = UUID.randomUUID();
                listener.messageRecieved(packet(DhwrCommandType.RESULT_REQUEST_SESSION, 0, reply));
            } else if (answerRecognition) {
                // The reply reuses the request's id, which is what ServerBasedHwr matches replies
                // by, with "x" as its only candidate.
                listener.messageRecieved(packet(DhwrCommandType.RESULT_RECOGNIZE, packet.requestId, result("x")));
            }
        }
    }

    static DhwrPacketData packet(DhwrCommandType type, int requestId, Object data) {
        DhwrPacketData packet = new DhwrPacketData();
        packet.commandType = type;
        packet.requestId = requestId;
        packet.data = data;
        return packet;
    }

    /**
     * Builds a result with one line holding one block whose only candidate is the given string;
     * the block also gets a new BlockInfo.
     */
    static DhwrRecognizeResult result(String candidate) {
        DhwrRecognizeResult.DhwrBlock block = new DhwrRecognizeResult.DhwrBlock();
        block.add(candidate);
        block.info = new DhwrRecognizeResult.BlockInfo();
        DhwrRecognizeResult.DhwrLine line = new DhwrRecognizeResult.DhwrLine();
        line.add(block);
        DhwrRecognizeResult result = new DhwrRecognizeResult();
        result.result = new DhwrRecognizeResult.DhwrResult();
        result.result.add(line);
        return result;
    }

    private RecordingClient client;
    private ServerBasedHwr hwr;
    private DhwrInk ink;

    @Before
    public void setUp() {
        client = new RecordingClient();
        // Port 1 and an empty key; connect goes through RecordingClient, whose session reply
        // refuses the session.
        hwr = new ServerBasedHwr("127.0.0.1", 1, "", "test", client);
        hwr.connect();
        assertFalse(hwr.hasSession());
        ink = new DhwrInk();
        DhwrStroke stroke = new DhwrStroke();
        stroke.add(new DhwrPoint(3, 4));
        ink.add(stroke);
    }

    @Test
    public void replyIsCollectedUnderItsRequestId() {
        assertEquals(DhwrErrorCode.SUCCESS, hwr.recognizeOpenAPI(ink));
        DhwrPacketData request = client.sent.get(client.sent.size() - 1);
        assertEquals(DhwrCommandType.SEND_RECOGNIZE_DATA_OF_RESTAPI, request.commandType);
        // getRecognizedResult hands out the stored result only once: the first call returns it
        // with the request's id as responseId, the second returns null.
        assertEquals(request.requestId, hwr.getRecognizedResult().responseId);
        assertNull(hwr.getRecognizedResult());
        // recognize needs a session, unlike recognizeOpenAPI, so it fails here with SESSION_FAIL.
        assertEquals(DhwrErrorCode.SESSION_FAIL, hwr.recognize(ink));
    }

    @Test
    public void unansweredRequestTimesOutAndItsLateReplyIsDropped() {
        client.answerRecognition = false;
        hwr.setRecognizeTimeout(50);
        // With no reply, recognizeOpenAPI waits out the 50 ms timeout and returns
        // CONNECTION_TIMEOUT.
        assertEquals(DhwrErrorCode.CONNECTION_TIMEOUT, hwr.recognizeOpenAPI(ink));
        int late = client.sent.get(client.sent.size() - 1).requestId;
        // A reply for the timed-out id that arrives afterwards is not kept, so no result is
        // waiting.
        client.listener.messageRecieved(packet(DhwrCommandType.RESULT_RECOGNIZE, late, result("late")));
        assertNull(hwr.getRecognizedResult());

        client.answerRecognition = true;
        // A later request that is answered still succeeds, so the timeout leaves the client
        // usable.
        assertEquals(DhwrErrorCode.SUCCESS, hwr.recognizeOpenAPI(ink));
        assertNotNull(hwr.getRecognizedResult());
    }

    @Test
    public void networkErrorEndsTheSession() {
        client.sessionReply = DhwrErrorCode.SUCCESS;
        // A SUCCESS session reply makes connect report SESSION.
        assertEquals(DhwrServerStatus.SESSION, hwr.connect());
        // An exception reported through the listener drops the session, after which recognize
        // fails with SESSION_FAIL.
        client.listener.exceptionCaught(new Exception("Network error."));
        assertFalse(hwr.hasSession());
        assertEquals(DhwrErrorCode.SESSION_FAIL, hwr.recognize(ink));
    }
}
