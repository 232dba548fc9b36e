/*
 * Reports whether the device has a connected active network; a missing context, a missing
 * connectivity service and no active network all count as offline.
 */
package com.ralnovik.lookrbroadcast.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetDecetor {

    /**
     * True when the active network is connected; a null context counts as offline.
     */
    public static boolean isConnectingToInternet(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetworkInfo returns null when no network is active, which the check below
        // treats as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
