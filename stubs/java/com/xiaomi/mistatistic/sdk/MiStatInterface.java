/*
 * Stand-in for Xiaomi's statistics SDK, which no registry serves: it only logs the pages.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

public class MiStatInterface {
    public static void recordPageStart(Context context, String pageName) {
        Log.i("MiStatInterface", "recordPageStart " + pageName);
    }

    public static void recordPageEnd() {
        Log.i("MiStatInterface", "recordPageEnd");
    }
}
