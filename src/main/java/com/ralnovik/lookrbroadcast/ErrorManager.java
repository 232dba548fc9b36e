/*
 * Turns a numeric error code into message text: the raw code in debug builds, and otherwise an
 * empty string, a login-failed string or a generic unknown-error string.
 */
package com.ralnovik.lookrbroadcast;

import android.content.Context;
import android.util.Log;

public class ErrorManager {

    public static final int NO_ERROR = 0;
    public static final int UNKNOWN_ERROR = 1;
    public static final int VALIDATION_FAILED = 2;
    public static final int RESOURCE_NOT_FOUND = 4;
    public static final int ACCESS_DENIED = 5;
    public static final int INVALID_OPERATION = 6;
    public static final int WECHAT_ERROR = 7;
    public static final int LOGIN_FAILED = 401;

    public static String getErrorMessage(Context context, int errorCode) {
        // This check runs before the NO_ERROR case, so a debug build returns "Error code0" for
        // code 0 rather than an empty string.
        if (RalnovikUtils.DEBUG) {
            Log.d("ErrorManager", "errorCode:" + errorCode);
            return "Error code" + String.valueOf(errorCode);
        }

        if (errorCode == NO_ERROR) {
            return "";
        }

        switch (errorCode) {
            case LOGIN_FAILED:
            case WECHAT_ERROR:
                return context.getResources().getString(R.string.errormsg_login_failed);

            // Every code except LOGIN_FAILED and WECHAT_ERROR, including VALIDATION_FAILED and
            // ACCESS_DENIED, gets the same generic message.
            default:
                return context.getResources().getString(R.string.errormsg_unknown_error);
        }
    }
}
