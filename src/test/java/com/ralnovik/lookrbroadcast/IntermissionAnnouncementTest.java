package com.ralnovik.lookrbroadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A class of its own: the player is a process-wide singleton, so each flow gets a fresh JVM. */
@RunWith(RobolectricTestRunner.class)
public class IntermissionAnnouncementTest {

    /**
     * The minute tick plays an intermission announcement due each minute of its window, one that
     * starts at midnight too; then the interrupted track goes on.
     */
    @Test
    public void minuteTickPlaysTheAnnouncementThenTheTrackGoesOn() throws Exception {
        // the window ends at 23:59 and does not wrap past midnight
        TestSupport.awayFromMinuteEnd();
        if ("23:59".equals(TestSupport.hhmm(0))) {
            TestSupport.sleepUntil("00:00");
        }
        TestSupport.tickPlaysAnnouncementThenTheTrackGoesOn("{\"type\":\"intermission\",\"delay_value\":1,\"start\":\"00:00\",\"end\":\"23:59\",\"audios\":[{\"type\":\"resource\",\"value\":\"3\"}]}");
    }
}
