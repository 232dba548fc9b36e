/*
 * Checks the minute tick end to end. After a sync starts playback, the server's lobby content is
 * swapped for version 4 with new text, and a tick must bring the clock up to date and, on an even
 * minute, fetch observations, resync and show the new text. Whether the first tick asks the server
 * depends on the minute's parity. On an odd minute the test first proves that no request was made,
 * then sleeps until the next minute and ticks again.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MinuteTickTest {

    /**
     * The request line searched for in the server log, to tell whether a tick asked for
     * observations.
     */
    private static final String OBSERVATIONS = "GET /api/v1/device/observations";

    /**
     * The clock follows the tick; on an even minute the tick checks the server's observations,
     * and a changed version resyncs and reloads the player with the new content.
     */
    @Test
    public void tickShowsTheTimeAndAChangedVersionReloadsThePlayer() throws Exception {
        TestSupport.newApp();
        // Called so the steps that follow do not cross into the next minute, because the parity
        // and clock checks rely on the minute staying fixed.
        TestSupport.awayFromMinuteEnd();
        OnlineModeActivity screen = TestSupport.syncAndStartService("shop@example.com", "secret123");
        TestSupport.waitFor(() -> "Morning Song".equals(TestSupport.title(screen)));
        TextView playList = (TextView) screen.findViewById(R.id.play_list);
        TextView clock = (TextView) screen.findViewById(R.id.time);

        try (AutoCloseable content = TestSupport.serverData("content/lobby.json",
                TestSupport.lobby(4, "New arrivals today", "", null))) {
            TestSupport.awayFromMinuteEnd();
            long logStart = TestSupport.serverLogSize();
            // Parity is read before the tick; for example, at minute 7 the tick does not query, so
            // the test waits for minute 8 and ticks again.
            boolean odd = Calendar.getInstance().get(Calendar.MINUTE) % 2 == 1;
            TestSupport.tick();
            TestSupport.waitFor(() -> TestSupport.hhmm(0).equals(clock.getText().toString()));

            if (odd) {
                // Checked at start a moment ago: an odd minute does not ask again.
                Thread.sleep(1000);
                TestSupport.step();
                assertFalse(TestSupport.serverLogSince(logStart).contains(OBSERVATIONS));
                assertTrue(playList.getText().toString().contains("Welcome to our shop"));
                TestSupport.sleepUntil(TestSupport.hhmm(1));
                TestSupport.tick();
            }

            TestSupport.waitFor(() -> playList.getText().toString().contains("New arrivals today"));
            assertTrue(TestSupport.serverLogSince(logStart).contains(OBSERVATIONS));
            // After the resync, the current JSON version is the new content's version, 4.
            assertEquals(4, com.ralnovik.lookrbroadcast.data.DataManager.getCurrentJSONVersion());
        }
    }
}
