/*
 * Tracks combined progress for all files in one download batch, using static state only. Each
 * download adds its expected length to a running total and every chunk it writes to a running
 * current count; the percentage is current * 100 / total. When that percentage moves far enough,
 * the registered listener is told, and an AsyncTask sends both byte counts to the server through
 * RestManager. resetSize clears the counters before the next batch.
 */
package com.ralnovik.lookrbroadcast;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnovik.lookrbroadcast.net.InternetDecetor;
import com.ralnovik.lookrbroadcast.net.RestManager;

import java.lang.ref.WeakReference;

public class DownloadProgressManager {

    /**
     * Each lock guards writes to one field only. Reads in getPercentage and in the background task
     * take no lock.
     */
    private static Object sMaxSynchronize = new Object();
    private static Object sCurrentSynchronize = new Object();
    private static Object sVisiableSynchronize = new Object();
    private static long sDownloadTotalSize;
    private static long sCurrentDownloadSize;
    private static PercentageListener sPercentageListener;
    /**
     * Last percentage passed on, compared with new values to throttle updates.
     */
    private static int sPercentage = 0;
    private static boolean sIsVisiable = false;
    private static boolean sIsMaxDownloadSizeSetupComplete = false;
    /**
     * True while a server update is running. While it is set, further changes start no new task,
     * so values in between are never sent.
     */
    private static boolean sIsUploadProgress = false;
    /**
     * Fetched on the first server update, then reused.
     */
    private static RestManager sRestManager;

    /**
     * Lengths add up, so files downloaded in the same batch share one total. The -1 that
     * URLConnection reports for an unknown length lowers the total by one.
     */
    public static void addDownloadMaxSize(long maxSize) {
        synchronized (sMaxSynchronize) {
            sDownloadTotalSize += maxSize;
        }
        synchronized (sVisiableSynchronize) {
            if (sIsVisiable && sCurrentDownloadSize == 0) {
                sIsVisiable = false;
            }
        }
    }

    public static void addDownloadCurrentSize(Context context, long currentSize) {
        synchronized (sCurrentSynchronize) {
            sCurrentDownloadSize += currentSize;
        }
        int currentPercentage = getPercentage();
        // The listener is called only for a changed, positive value that is 100, is 3 or less, or
        // differs from the last one by more than 2. For example, with 10 last reported, 12 is
        // skipped and 13 is passed on.
        if (sPercentage != currentPercentage && currentPercentage > 0
                && (currentPercentage == 100 || currentPercentage <= 3 || (Math.abs(currentPercentage - sPercentage) > 2))) {
            sPercentage = currentPercentage;
            if (sPercentageListener != null) {
                sPercentageListener.onUpdated(sPercentage);
            }
            if (!sIsUploadProgress) {
                new AsynUpdateDownloadProgress(context).execute();
            }
        }
    }

    /**
     * The listener, the last reported percentage and the visible flag are left as they are.
     */
    public static void resetSize() {
        synchronized (sMaxSynchronize) {
            sDownloadTotalSize = 0;
        }
        synchronized (sCurrentSynchronize) {
            sCurrentDownloadSize = 0;
        }
        sIsMaxDownloadSizeSetupComplete = false;
    }

    /**
     * Multiplying before dividing keeps precision, and the result truncates: 1500 of 4000 bytes
     * gives 150000 / 4000 = 37. It is 0 while the total is not positive.
     */
    public static int getPercentage() {
        if (sDownloadTotalSize > 0) {
            return (int) (sCurrentDownloadSize * 100 / sDownloadTotalSize);
        }
        return 0;
    }

    public static void setPercentageListener(PercentageListener listener) {
        sPercentageListener = listener;
    }

    public static void setIsVisiable(boolean isVisiable) {
        synchronized (sVisiableSynchronize) {
            if (sIsVisiable != isVisiable) {
                sIsVisiable = isVisiable;
            }
        }
    }

    public static boolean isVisiable() {
        return sIsVisiable;
    }

    public static void setMaxSizeComplete(boolean isComplete) {
        sIsMaxDownloadSizeSetupComplete = isComplete;
    }

    public static boolean isMaxSizeSetupComplete() {
        return sIsMaxDownloadSizeSetupComplete;
    }

    public interface PercentageListener {
        public void onUpdated(int per);
    }

    static class AsynUpdateDownloadProgress extends AsyncTask<Void, Void, Void> {

        /**
         * The reference is weak, so a queued task does not keep the context alive. If the context
         * is gone, nothing is sent.
         */
        private WeakReference<Context> mWeakContext;

        public AsynUpdateDownloadProgress(Context context) {
            mWeakContext = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mWeakContext != null && mWeakContext.get() != null) {
                if (sRestManager == null) {
                    sRestManager = RestManager.getInstance(mWeakContext.get());
                }

                // The counts are read when the task runs, so they may be newer than the change
                // that started it.
                if (sRestManager != null && sCurrentDownloadSize <= sDownloadTotalSize
                        && InternetDecetor.isConnectingToInternet(mWeakContext.get())) {
                    sIsUploadProgress = true;
                    sRestManager.putDownlodProgress(sCurrentDownloadSize, sDownloadTotalSize);
                    sIsUploadProgress = false;
                }
            }
            return null;
        }

    }
}
