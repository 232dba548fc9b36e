/*
 * Drives push messages end to end: the test posts to the broker's HTTP endpoint on the device's
 * channel and watches the playing file, the play button art and the server log for the service's
 * reaction. A second test shows that SocketManager's singleton can be cleared, built again and
 * connected again in the same process.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.saulpower.fayeclient.FayeClient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FayePushTest {

    /**
     * Set by the test before publish is called, which needs the channel.
     */
    private OnlineModeActivity mScreen;
    private String mChannel;

    /** The server's part: a message published to this device's channel through the broker. */
    private void publish(String action, String data) throws Exception {
        // The broker is expected at localhost:9292/faye, the same address the second test derives
        // from getHost.
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:9292/faye").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            // The data value is spliced in raw, so callers pass valid JSON; publish("toggle",
            // "\"off\"") sends
            // {"channel":"/devices/<uid>","data":{"action":"toggle","data":"off"}}.
            out.write(("{\"channel\":\"" + mChannel + "\",\"data\":{\"action\":\"" + action + "\",\"data\":"
                    + data + "}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void pushedPlayToggleAndUpdateTakeEffectInTheService() throws Exception {
        TestSupport.newApp();
        // The log offset is taken before syncing, so only this run's lines are searched.
        long logStart = TestSupport.serverLogSize();
        mScreen = TestSupport.syncAndStartService("shop@example.com", "secret123");
        mChannel = "/devices/" + RalnovikUtils.getUid(RuntimeEnvironment.getApplication());
        // Waits for the subscription so that no message is published before the device listens on
        // its channel.
        TestSupport.waitFor(() -> TestSupport.serverLogSince(logStart).contains("faye subscribe " + mChannel));
        TestSupport.waitFor(() -> TestSupport.resourceFile(1).equals(TestSupport.playing()));

        // play pushes a single item: resource 3 plays, and then playback returns to resource 1.
        publish("play", "{\"type\":\"resource\",\"value\":\"3\"}");
        TestSupport.waitFor(() -> TestSupport.resourceFile(3).equals(TestSupport.playing()));
        TestSupport.waitFor(() -> TestSupport.resourceFile(1).equals(TestSupport.playing()));

        publish("toggle", "\"off\"");
        // toggle off shows the play art, meaning playback is paused; toggle on brings back the
        // pause art.
        TestSupport.waitFor(() -> TestSupport.buttonArt(mScreen) == R.drawable.btn_play_selector);
        publish("toggle", "\"on\"");
        TestSupport.waitFor(() -> TestSupport.buttonArt(mScreen) == R.drawable.btn_pause_selector);

        long beforeUpdate = TestSupport.serverLogSize();
        publish("update", "\"\"");
        // update makes the service fetch observations again, which shows up in the server log
        // after the offset.
        TestSupport.waitFor(() -> TestSupport.serverLogSince(beforeUpdate).contains("GET /api/v1/device/observations"));
    }

    /** Cleared, the push connection can be made again in the same process. */
    @Test
    public void aClearedSocketManagerConnectsAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Handler main = new Handler(Looper.getMainLooper());
        URI broker = new URI(RalnovikUtils.getHost() + ":9292/faye");
        String channel = "/devices/" + RalnovikUtils.getUid(app);
        // Clearing first means the next getInstance builds a new instance instead of reusing a
        // connected one.
        SocketManager.getInstance(app, main, broker, channel).clear();

        final boolean[] connected = {false};
        SocketManager again = SocketManager.getInstance(app, main, broker, channel);
        again.setFayeListener(new FayeClient.FayeListener() {
            @Override
            public void connectedToServer() {
                connected[0] = true;
            }

            @Override
            public void disconnectedFromServer() {
            }

            @Override
            public void messageReceived(JSONObject json) {
            }
        });
        again.connectToServer(null);
        TestSupport.waitFor(() -> connected[0]);
        // Cleared again so that later tests in the same JVM start without a live connection.
        again.clear();
    }
}
