/*
 * Serves a one-day playlist with two slots that meet two minutes from now, resource 1 before the
 * boundary and resource 2 after it. It then waits until the boundary and sends a tick. It checks
 * that the screen switches from Morning Song to Evening Song, the list holds only the new song and
 * the player's file is resource 2's.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlotAlarmTest {

    /**
     * Builds one slot's JSON in normal play mode with a single resource audio; resource 2, for
     * example, becomes an audio of type resource with value "2".
     */
    private static String slot(String start, String end, int resource) {
        return "{\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"play_mode\":\"normal\","
                + "\"audios\":[{\"type\":\"resource\",\"value\":\"" + resource + "\"}]}";
    }

    /** The tick at a time slot's alarm time reloads the lists for the new slot. */
    @Test
    public void tickAtTheSlotBoundaryPlaysTheNextSlot() throws Exception {
        TestSupport.newApp();
        TestSupport.awayFromMinuteEnd();
        String next = TestSupport.hhmm(2);
        // The first slot spans from ten minutes back to two minutes ahead, and the second from two
        // minutes ahead to twenty ahead, so the boundary falls within the test's run.
        String days = "[[" + slot(TestSupport.hhmm(-10), next, 1) + "," + slot(next, TestSupport.hhmm(20), 2) + "]]";
        try (AutoCloseable content = TestSupport.serverData("content/lobby.json",
                TestSupport.lobby(3, "unused", "", days))) {
            OnlineModeActivity screen = TestSupport.syncAndStartService("shop@example.com", "secret123");
            TestSupport.waitFor(() -> "Morning Song".equals(TestSupport.title(screen)));

            // Sleeps until the clock reads the boundary time, then sends the tick that switches to
            // the second slot.
            TestSupport.sleepUntil(next);
            TestSupport.tick();

            TestSupport.waitFor(() -> "Evening Song".equals(TestSupport.title(screen)));
            assertEquals("Evening Song\r\n",
                    ((TextView) screen.findViewById(R.id.play_list)).getText().toString());
            assertEquals(TestSupport.resourceFile(2), TestSupport.playing());
        }
    }
}
