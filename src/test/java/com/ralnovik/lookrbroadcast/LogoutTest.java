/*
 * Signs in, opens the main screen and waits for it to start its service, then taps the logout
 * control and its confirming button. It then checks that the sign-in screen is started, the login
 * flag and access token are cleared, and the main screen is finishing. The wait for the service
 * start lets the sync settle before the logout runs.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A class of its own: a second sync in one JVM would meet the first one's downloads. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutReturnsToSignIn() throws Exception {
        TestSupport.newApp();
        Context app = RuntimeEnvironment.getApplication();
        Intent main = TestSupport.signIn("shop@example.com", "secret123");
        OnlineModeActivity screen = Robolectric.buildActivity(OnlineModeActivity.class, main).setup().get();
        TestSupport.waitFor(() -> shadowOf(screen).getNextStartedService());

        // Two clicks are needed, in this order: the logout control first, then logout_btn, which
        // the test treats as the confirming step.
        screen.findViewById(R.id.logout).performClick();
        screen.findViewById(R.id.logout_btn).performClick();

        assertEquals(SignInActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(RalnovikUtils.isLogin(app));
        // Logout leaves the token as an empty string rather than null, and that is what the
        // assertion compares against.
        assertEquals("", RalnovikUtils.getAccessToken(app));
        assertTrue(screen.isFinishing());
    }
}
