/*
 * Signs in, starts the main screen and follows what its sync does next. For a configured account
 * it checks the downloaded file sizes, the 100% progress text, the stored JSON version and offline
 * cache, the start of AudioService and the report sent afterwards. For an account without a
 * version it checks the handoff to ActivateGuildActivity. Each test gets a fresh app.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralnovik.lookrbroadcast.data.DataManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineModeActivityTest {

    private Context mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.newApp();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void syncDownloadsTheResourcesThenStartsPlaybackAndReportsTheUpdate() throws Exception {
        // The log position is taken before sign-in, so the later search covers only this test's
        // requests.
        long logStart = TestSupport.serverLogSize();
        Intent main = TestSupport.signIn("shop@example.com", "secret123");

        final OnlineModeActivity activity = Robolectric.buildActivity(OnlineModeActivity.class, main)
                .setup().get();

        // The file and progress checks come after the service start, which the test treats as the
        // end of the sync.
        Intent service = TestSupport.waitFor(() -> shadowOf(activity).getNextStartedService());
        assertEquals(AudioService.class.getName(), service.getComponent().getClassName());
        // Each resource is stored as its id plus .mp3 in the data path, at the size the server
        // serves: 8340, 12510 and 4170 bytes.
        assertEquals(8340, new File(RalnovikUtils.getDataPath() + "1.mp3").length());
        assertEquals(12510, new File(RalnovikUtils.getDataPath() + "2.mp3").length());
        assertEquals(4170, new File(RalnovikUtils.getDataPath() + "3.mp3").length());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.percentage_text)).getText().toString());
        assertEquals(3, DataManager.getCurrentJSONVersion());
        assertTrue(DataManager.getOfflineCache(mApp).toString().contains("Lobby player"));

        // The report may arrive after the service starts, so the log is polled until it contains
        // client_version; returning null keeps waitFor waiting.
        String log = TestSupport.waitFor(() -> {
            String since = TestSupport.serverLogSince(logStart);
            return since.contains("client_version") ? since : null;
        });
        // client_version carries the JSON version 3 beside app_version 1.0; the log is passed as
        // the failure message, so a mismatch shows what was actually sent.
        assertTrue(log, log.contains("\"client_version\":\"3\",\"app_version\":\"1.0\""));
        assertTrue(log, log.contains("\"downloaded_volume\""));
    }

    @Test
    public void deviceWithoutVersionOpensTheActivationGuide() {
        // This account's device has no content version, so the screen is expected to open the
        // activation guide and finish instead of playing.
        Intent main = TestSupport.signIn("new@example.com", "fresh789");

        final OnlineModeActivity activity = Robolectric.buildActivity(OnlineModeActivity.class, main)
                .setup().get();

        Intent next = TestSupport.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(ActivateGuildActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
