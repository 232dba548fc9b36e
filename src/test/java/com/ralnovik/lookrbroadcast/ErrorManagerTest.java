/*
 * Checks how ErrorManager turns codes into text: WECHAT_ERROR shares the login-failed message,
 * ACCESS_DENIED falls back to the unknown-error text, NO_ERROR gives an empty string, and in debug
 * the raw code is shown.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorManagerTest {

    @Test
    public void messagesByCodeAndRawCodeInDebug() {
        Context app = RuntimeEnvironment.getApplication();
        String loginFailed = app.getString(R.string.errormsg_login_failed);
        assertEquals(loginFailed, ErrorManager.getErrorMessage(app, ErrorManager.LOGIN_FAILED));
        assertEquals(loginFailed, ErrorManager.getErrorMessage(app, ErrorManager.WECHAT_ERROR));
        assertEquals(app.getString(R.string.errormsg_unknown_error),
                ErrorManager.getErrorMessage(app, ErrorManager.ACCESS_DENIED));
        assertEquals("", ErrorManager.getErrorMessage(app, ErrorManager.NO_ERROR));

        // In debug, ACCESS_DENIED becomes "Error code5" with no space; DEBUG is reset afterwards
        // because the static carries over to other tests in the JVM.
        RalnovikUtils.DEBUG = true;
        assertEquals("Error code5", ErrorManager.getErrorMessage(app, ErrorManager.ACCESS_DENIED));
        RalnovikUtils.DEBUG = false;
    }
}
