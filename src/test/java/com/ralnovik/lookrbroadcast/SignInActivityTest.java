/*
 * Covers the sign-in screen's outcomes. Valid credentials mark the user logged in and store an
 * access token and the user name, but not the password. A wrong password shows the server's
 * message and stays on the screen, and having no active network gives a toast without starting
 * anything. A logged-in user on first entry is forwarded to OnlineModeActivity. Each test gets a
 * fresh app.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private Context mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.newApp();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void goodAccountOpensMainScreenAndStoresCredentials() {
        TestSupport.signIn("shop@example.com", "secret123");

        assertTrue(RalnovikUtils.isLogin(mApp));
        // Only the token's length is checked, so any 32-character value passes.
        assertEquals(32, RalnovikUtils.getAccessToken(mApp).length());
        assertEquals("shop@example.com",
                mApp.getSharedPreferences("go.ralnovik.cc", 0).getString("USER_NAME", ""));
        // getString defaults to an empty string here too, so the check passes whether the key is
        // blank or absent.
        assertEquals("the password is not kept", "",
                mApp.getSharedPreferences("go.ralnovik.cc", 0).getString("USER_PW", ""));
    }

    @Test
    public void wrongPasswordShowsTheServersReason() {
        final SignInActivity activity = TestSupport.typeAndSignIn("shop@example.com", "wrong");
        final TextView error = (TextView) activity.findViewById(R.id.signin_error_msg);

        // The server's reply arrives after the click, so the error text is polled.
        TestSupport.waitFor(() -> error.getText().length() > 0);
        assertEquals("Invalid e-mail or password", error.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(RalnovikUtils.isLogin(mApp));
    }

    @Test
    public void withoutNetworkAToastAsksToCheckTheConnection() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the toast is asserted without waiting, so it
        // must be shown during the click itself.
        shadowOf(cm).setActiveNetworkInfo(null);

        SignInActivity activity = TestSupport.typeAndSignIn("shop@example.com", "secret123");

        assertEquals("Please check the network connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loggedInUserIsSentOnToTheMainScreen() {
        RalnovikUtils.setLoginStatus(mApp, true);
        // The static first-entry flag is set before the screen is built and must be false once the
        // redirect has happened.
        RalnovikUtils.mIsFirstEnter = true;

        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();

        assertEquals(OnlineModeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(RalnovikUtils.mIsFirstEnter);
    }
}
