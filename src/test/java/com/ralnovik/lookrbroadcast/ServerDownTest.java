/*
 * Points the host at port 1 on localhost, builds the app and signs in. It then checks that the
 * unanswered request ends in the generic unknown-error text and that no next screen is started.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A class of its own: RestManager reads the host once, so this JVM points it at a closed port. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

    @Test
    public void signInWithoutAnAnswerShowsErrorManagersText() throws Exception {
        // Set before TestSupport.newApp, so the app built there sees the closed port.
        System.setProperty("ralnovik.host", "http://localhost:1");
        TestSupport.newApp();
        SignInActivity screen = TestSupport.typeAndSignIn("shop@example.com", "secret123");

        TextView error = (TextView) screen.findViewById(R.id.signin_error_msg);
        // The failure shows up after the click returns, so the error text is polled before its
        // content is compared.
        TestSupport.waitFor(() -> error.getText().length() > 0);
        assertEquals(screen.getString(R.string.errormsg_unknown_error), error.getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
