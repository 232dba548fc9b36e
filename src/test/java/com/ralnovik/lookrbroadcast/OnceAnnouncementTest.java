package com.ralnovik.lookrbroadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A class of its own: the player is a process-wide singleton, so each flow gets a fresh JVM. */
@RunWith(RobolectricTestRunner.class)
public class OnceAnnouncementTest {

    /** The minute tick plays a once announcement at its start minute; then the interrupted track goes on. */
    @Test
    public void minuteTickPlaysTheAnnouncementThenTheTrackGoesOn() throws Exception {
        TestSupport.tickPlaysAnnouncementThenTheTrackGoesOn("{\"type\":\"once\",\"start\":\"NOW\",\"end\":\"NOW\",\"audios\":[{\"type\":\"resource\",\"value\":\"3\"}]}");
    }
}
