package com.ralnovik.lookrbroadcast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnceAnnouncementTest {

    /** The minute tick plays a once announcement at its start minute; then the interrupted track goes on. */
    @Test
    public void minuteTickPlaysTheAnnouncementThenTheTrackGoesOn() throws Exception {
        TestSupport.newApp();
        TestSupport.awayFromMinuteEnd();
        String announcement = "{\"type\":\"once\",\"start\":\"" + TestSupport.hhmm(0) + "\",\"end\":\"" + TestSupport.hhmm(0) + "\",\"audios\":[{\"type\":\"resource\",\"value\":\"3\"}]}";
        try (AutoCloseable content = TestSupport.serverData("content/lobby.json",
                TestSupport.lobby(3, "Welcome to our shop", announcement, null))) {
            TestSupport.syncAndStartService("shop@example.com", "secret123");
            TestSupport.waitFor(() -> TestSupport.resourceFile(1).equals(TestSupport.playing()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            TestSupport.tick();

            TestSupport.waitFor(() -> TestSupport.resourceFile(3).equals(TestSupport.playing()));
            TestSupport.waitFor(() -> TestSupport.resourceFile(1).equals(TestSupport.playing()));
        }
    }
}
