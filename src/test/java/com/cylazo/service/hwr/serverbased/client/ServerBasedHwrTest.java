/*
 * Robolectric test of ServerBasedHwr with a real HWRClient talking to a recognition server on the
 * loopback interface, started before each test and stopped after it. With a key the server
 * refuses, connect ends disconnected, and the connection listener sees connected, a session
 * failure, then disconnected, in that order. Both recognize paths then fail for want of a session,
 * and disconnect and destroy close the client.
 */
package com.cylazo.service.hwr.serverbased.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cylazo.service.hwr.common.OnConnectionChangedListener;
import com.cylazo.service.hwr.packet.DhwrRecognizeInformation.DhwrInk;
import com.cylazo.service.hwr.packet.DhwrRecognizeInformation.DhwrStroke;
import com.cylazo.service.hwr.packet.DhwrPoint;
import com.cylazo.service.hwr.packet.DhwrServerData.DhwrErrorCode;
import com.cylazo.service.hwr.packet.DhwrServerStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RecognitionServer;

/** The recognition client against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerBasedHwrTest {
    private RecognitionServer server;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Port 0 lets the server take any free port, which is read back with getPort.
        server = new RecognitionServer(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refusedSessionLeavesNoSessionAndRecognitionFails() {
        HWRClient client = new HWRClient();
        ServerBasedHwr hwr = new ServerBasedHwr("127.0.0.1", server.getPort(), "no key", "test", client);
        hwr.setOnConnectionChangedListener(new OnConnectionChangedListener() {
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onSessionFailed(int code) { events.add("failed " + code); }
            @Override public void onDisconnected() { events.add("disconnected"); }
        });

        assertEquals(DhwrServerStatus.DISCONNECTED, hwr.connect());
        assertFalse(hwr.hasSession());
        // The failure code is checked as the listener receives it, and the order of the three
        // events is part of the check.
        assertEquals("[connected, failed 13, disconnected]", events.toString());

        DhwrInk ink = new DhwrInk();
        DhwrStroke stroke = new DhwrStroke();
        stroke.add(new DhwrPoint(1, 2));
        ink.add(stroke);
        assertEquals(DhwrErrorCode.SESSION_FAIL, hwr.recognize(ink));
        assertEquals(DhwrErrorCode.SESSION_FAIL, hwr.recognizeOpenAPI(ink));
        // The open request connected again to go out, and the client knows it is connected.
        assertTrue(client.isConnected());
        // disconnect drops the connection the open request made, and destroy comes last.
        hwr.disconnect();
        assertFalse(client.isConnected());
        hwr.destroy();
    }
}
