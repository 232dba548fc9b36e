/*
 * Follows one play list through AudioService while the screen reacts. After the sync, the first
 * title, the list order and the pause art are checked. A pause then keeps the same title across
 * five seconds of main-looper time, and resuming lets the list advance through all three items and
 * wrap around. waitForTitle polls the screen's current title.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private OnlineModeActivity mScreen;

    private void waitForTitle(String title) {
        TestSupport.waitFor(() -> title.equals(TestSupport.title(mScreen)));
    }

    @Test
    public void serviceSpeaksAndPlaysTheListInOrderAndTheScreenFollows() throws Exception {
        TestSupport.newApp();
        long logStart = TestSupport.serverLogSize();
        mScreen = TestSupport.syncAndStartService("shop@example.com", "secret123");

        waitForTitle("Morning Song");
        // Once playback starts, the server expects a report with the en_US locale and both volume
        // fields at 100.
        TestSupport.waitFor(() -> TestSupport.serverLogSince(logStart)
                .contains("{\"locale\":\"en_US\",\"downloaded_volume\":\"100\",\"total_volume\":\"100\"}"));
        assertEquals("Morning Song\r\nWelcome to our shop\r\nEvening Song\r\n",
                ((TextView) mScreen.findViewById(R.id.play_list)).getText().toString());
        // While playing, the button shows pause art; it flips to play art once playback is paused.
        assertEquals(R.drawable.btn_pause_selector, TestSupport.buttonArt(mScreen));

        View play = mScreen.findViewById(R.id.playbtn);
        play.performClick();
        TestSupport.waitFor(() -> TestSupport.buttonArt(mScreen) == R.drawable.btn_play_selector);
        // Five seconds of looper time pass while paused, and the title must still be the first
        // song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("paused: the track does not end", "Morning Song", TestSupport.title(mScreen));

        play.performClick();
        TestSupport.waitFor(() -> TestSupport.buttonArt(mScreen) == R.drawable.btn_pause_selector);

        waitForTitle("Welcome to our shop");
        // Each advance rotates the list text, so the item that just finished moves to the end.
        assertEquals("Welcome to our shop\r\nEvening Song\r\nMorning Song\r\n",
                ((TextView) mScreen.findViewById(R.id.play_list)).getText().toString());
        waitForTitle("Evening Song");
        // After the last item, the list wraps back to Morning Song.
        waitForTitle("Morning Song");
    }
}
