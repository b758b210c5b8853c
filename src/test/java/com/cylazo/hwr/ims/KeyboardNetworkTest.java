package com.cylazo.hwr.ims;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.RecognitionServer;

/**
 * The connection to the recognition server, reached through the hosts file of the test JVM
 * (hwr.service.example is this machine) on the server stand-in, which refuses every session.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardNetworkTest {
    private RecognitionServer server;

    @Before
    public void setUp() throws Exception {
        KeyboardHost.freshProcess();
        server = new RecognitionServer(6999);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Allows up to 100 rounds of 50 ms looper time plus 50 ms sleep, about five seconds. The
        // final assert fails the test if the condition never became true.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits past the client's session timeout and tells whether it asked for a session again. */
    private boolean reconnects() throws InterruptedException {
        // Runs 60 rounds of 100 ms, six seconds in all, and reports whether any new session
        // request arrived meanwhile.
        int before = server.getSessionRequests();
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return server.getSessionRequests() > before;
    }

    @Test
    public void broadcastsAndTheKeyboardsWindowConnectAndDisconnect() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);

        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        waitUntil(() -> server.getSessionRequests() > 0);
        // The broadcast may ask for more than one connection; let them all be refused.
        for (int i = 0; i < 3 && reconnects(); i++) {
            continue;
        }

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the connectivity broadcast must drop the client, and no new
        // session request may follow.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> server.getConnectedClients() == 0);
        assertFalse(reconnects());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        int before = server.getSessionRequests();
        // With the network restored, finishing input is enough to ask for a session again.
        host.service.onFinishInput();
        waitUntil(() -> server.getSessionRequests() > before);

        // Hiding the window disconnects the client, and it stays disconnected.
        host.service.hideWindow();
        waitUntil(() -> server.getConnectedClients() == 0);
        assertFalse(host.service.isInputViewShown());
        assertFalse(reconnects());
    }
}
