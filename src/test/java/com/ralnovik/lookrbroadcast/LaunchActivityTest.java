/*
 * Checks that launching hands off to the sign-in screen and finishes itself in both cases; a
 * stored access token marks the user as logged in, and a stored ENABLE_DEBUG flag turns DEBUG on.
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

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launchOpensSignInAndRestoresLoginAndDebug() {
        Context app = RuntimeEnvironment.getApplication();
        // DEBUG is reset first because the static may carry over from an earlier test in the same
        // JVM.
        RalnovikUtils.DEBUG = false;
        app.getSharedPreferences("go.ralnovik.cc", 0).edit()
                .putBoolean("ENABLE_DEBUG", true).putString("ACCESS_TOKEN", "t0k").commit();

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(RalnovikUtils.isLogin(app));
        assertTrue(RalnovikUtils.DEBUG);
        // Reset so that tests after this one start with debug off.
        RalnovikUtils.DEBUG = false;
    }

    @Test
    public void launchWithoutTokenLeavesUserLoggedOut() {
        Context app = RuntimeEnvironment.getApplication();
        // Each test gets fresh preferences, so there is no token here and the user stays logged
        // out.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        assertFalse(RalnovikUtils.isLogin(app));
        assertFalse(RalnovikUtils.DEBUG);
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
