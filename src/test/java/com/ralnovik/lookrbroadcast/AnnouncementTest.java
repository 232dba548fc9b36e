/*
 * Checks that a music_ends announcement in the synced data waits the given number of items, plays,
 * and then lets the playlist go on.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {

    @Test
    public void musicEndsPlaysAfterDelayValueTracksThenTheListGoesOn() throws Exception {
        TestSupport.newApp();
        // The lobby's chime is a music_ends announcement with a delay_value of 2.
        OnlineModeActivity screen = TestSupport.syncAndStartService("shop@example.com", "secret123");

        // With a delay_value of 2, resource 1 and the spoken welcome play first, then resource 3
        // cuts in, and then the list resumes with resource 2, titled Evening Song.
        TestSupport.waitFor(() -> TestSupport.resourceFile(1).equals(TestSupport.playing()));
        TestSupport.waitFor(() -> "Welcome to our shop".equals(TestSupport.title(screen)));
        TestSupport.waitFor(() -> TestSupport.resourceFile(3).equals(TestSupport.playing()));
        TestSupport.waitFor(() -> "Evening Song".equals(TestSupport.title(screen)));
        // This is checked only after the title has changed, so the player has already moved on
        // from the announcement.
        assertEquals(TestSupport.resourceFile(2), TestSupport.playing());
    }
}
