/*
 * Wraps the analytics calls that screens make when they become visible or hidden, and sends debug
 * events. Each start and stop call records page timing with the MiStat SDK only on MiBox builds
 * and always with EasyTracker. Both calls stamp the active time even for a null activity. A
 * failure in either SDK is caught so tracking never ends a lifecycle callback.
 */
package com.ralnovik.lookrbroadcast;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class AppTracker {
    public static void startTracker(Activity activity) {
        if (activity != null) {
            if (RalnovikUtils.MIBOX_VERSION) {
                try {
                    MiStatInterface.recordPageStart(activity, activity.getClass()
                            .getSimpleName());
                } catch (Exception ex) {
                }
            }

            try {
                EasyTracker.getInstance(activity.getApplicationContext()).activityStart(activity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs outside the null check, so the idle timer is refreshed even when no activity was
        // passed.
        RalnovikUtils.setActiveTime();
    }

    public static void stopTracker(Activity activity) {
        if (activity != null) {
            if (RalnovikUtils.MIBOX_VERSION) {
                try {
                    MiStatInterface.recordPageEnd();
                } catch (Exception ex) {
                }
            }

            try {
                EasyTracker.getInstance(activity.getApplicationContext()).activityStop(activity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        RalnovikUtils.setActiveTime();
    }

    /**
     * Sends a "debug" event whose action is the device brand and model and whose label is the tag
     * plus the message. For example, brand B, model M, tag Net and message lost give action
     * "[B][M]" and label "[Net]lost". A null context sends nothing.
     */
    public static void logDebug(Context context, String tag, String message) {
        if (context == null) {
            return;
        }

        String brand = Build.BRAND;
        String model = Build.MODEL;

        EasyTracker.getInstance(context).send(
                MapBuilder.createEvent(CATEGORY.DEBUG,
                        "[" + brand + "][" + model + "]",
                        "[" + tag + "]" + message, null)
                        .build());

    }

    /**
     * Groups the category strings passed to the analytics events, for example
     * AppTracker.CATEGORY.DEBUG in logDebug.
     */
    public class CATEGORY {
        public static final String DEBUG = "debug";
        public static final String PERMISSION = "permission";
        public static final String EXCEPTION = "exception";
        public static final String TTS = "tts";
        public static final String FAYE = "faye";
    }
}
