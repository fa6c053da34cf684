/*
 * Drives PushNotificationService directly with a token and locally built RemoteMessages, then
 * checks through CoreLog what the agent logs. The first test stores a token and queues a get of
 * DM_TOKEN in acs-requests.txt. It then shows that a BOOT message starts no Inform, that a
 * CONNECTION REQUEST does, and that the session's answer carries the stored token. The second test
 * sends Firebase's HTTPS traffic through a proxy on a closed loopback port, so fetchToken must
 * fail and log that.
 */
package com.cydalor.torrofen.android.cnr;

import com.cydalor.torrofen.android.Agent;
import com.cydalor.torrofen.android.utils.Constants;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;

/**
 * Push messages and tokens handed to the service as Firebase would; Firebase's servers are not asked.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    @After
    public void close() {
        // Runs after each test so the next Agent.start begins fresh.
        Agent.close();
    }

    private static RemoteMessage message(String event) {
        // Each message carries a single data entry, "event", whose value names the event the
        // service reacts to.
        return new RemoteMessage.Builder("acs@fcm.example").addData("event", event).build();
    }

    @Test
    public void keepsTheTokenAndRunsASessionOnAConnectionRequest() throws Exception {
        Agent.start();
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        service.onNewToken("token-1");
        // Written before any message arrives so the session started later reads the request and
        // returns the token's value.
        Files.write(new File(Agent.core(), "acs-requests.txt").toPath(),
                ("get " + Constants.DM_TOKEN + "\n").getBytes(StandardCharsets.UTF_8));

        // One mark covers both messages, so the awaits below search everything logged after the
        // BOOT message too.
        int mark = CoreLog.mark();
        // any other message is only logged
        service.onMessageReceived(message("1 BOOT"));
        // A fixed pause gives a wrongly started session time to log before the negative check.
        Thread.sleep(300);
        assertFalse(CoreLog.since(mark).contains("Inform:"));

        service.onMessageReceived(message("6 CONNECTION REQUEST"));
        CoreLog.await(mark, "Inform: 6 CONNECTION REQUEST");
        // Proves onNewToken stored "token-1" under DM_TOKEN, where the session could read it.
        CoreLog.await(mark, "ACS answer: " + Constants.DM_TOKEN + "=token-1");
    }

    @Test
    public void logsThatFirebaseGaveNoToken() throws Exception {
        // Firebase's servers are not asked: its HTTPS calls (also those left running in the
        // background) go to a closed port on this machine
        int port;
        // Binding to port 0 picks a free port; closing the socket right away leaves nothing
        // listening, so proxy connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        int mark = CoreLog.mark();
        // Minimal options, enough for fetchToken to find an initialized app; the token request
        // then fails at the refused proxy.
        FirebaseApp.initializeApp(Agent.context(), new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setProjectId("torrofen").setApiKey("key").build());
        PushNotificationService.fetchToken(Agent.context());
        CoreLog.await(mark, "Unable to retrieve FCM token");
    }
}
