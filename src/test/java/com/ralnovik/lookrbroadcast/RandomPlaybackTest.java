/*
 * Plays the cafe account's list in random mode, records titles until three distinct ones have been
 * seen, then checks they are exactly the three expected items. Each wait ignores empty titles and
 * titles already seen, so the loop ends only once three different items have played.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A class of its own: the player is a process-wide singleton, so each flow gets a fresh JVM. */
@RunWith(RobolectricTestRunner.class)
public class RandomPlaybackTest {

    @Test
    public void randomModePlaysEachItemOnceInARound() throws Exception {
        TestSupport.newApp();
        OnlineModeActivity screen = TestSupport.syncAndStartService("cafe@example.com", "latte456");

        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            seen.add(TestSupport.waitFor(() -> {
                String title = TestSupport.title(screen);
                return seen.contains(title) || title.isEmpty() ? null : title;
            }));
        }
        // A set comparison leaves the order free, as random mode allows.
        assertEquals(new HashSet<>(Arrays.asList("Morning Song", "Evening Song", "Fresh coffee all day")), seen);
    }
}
