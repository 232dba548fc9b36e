/*
 * Receives playlist alarms and decides, off the main thread, whether the audio service should
 * refresh. The background step checks the alarm tag and whether the current time is in the shared
 * alarm list. If both match, it removes that time, cancels the matching AlarmManager entry and
 * asks for a refresh when the audio service runs and data is not synced. onPostExecute then clears
 * the alarm tag, sends the refresh broadcast and finishes the async broadcast.
 */
package com.ralnovik.lookrbroadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.ralnovik.lookrbroadcast.data.DateTimeUtils;

import java.util.Calendar;

/**
 * Handles playlist alarms. Only intents whose "msg" extra is "ralnovik_playlist_alarm" are acted on,
 * and all others are ignored.
 */
public class RalnovikAlarmService extends BroadcastReceiver {

    private final String LOG_TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * Comes from goAsync and is finished in onPostExecute, which every matching alarm reaches
     * because doInBackground catches its exceptions.
     */
    private PendingResult mPendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        mContext = context;
        // Compares the raw extra, so a non-String value never matches.
        if (extras != null && extras.get("msg") != null) {
            if (extras.get("msg").equals("ralnovik_playlist_alarm")) {
                RalnovikDebug.LogD(LOG_TAG, "service get RALNOVIK_PLAYLIST_ALARM");
                // The checks run off the main thread. mContext keeps the receiver's context for
                // onPostExecute, and the broadcast is kept alive until then.
                mPendingResult = goAsync();
                new AsyncAlarm().execute(context, intent);
            }
        }
    }

    /**
     * Params are the Context and the Intent, in that order, as passed by onReceive.
     */
    class AsyncAlarm extends AsyncTask<Object, Void, Boolean> {
        /**
         * Runs on the main thread. The tag is cleared before the refresh is broadcast.
         */
        protected void onPostExecute(Boolean isRecreate) {
            RalnovikDebug.LogD(LOG_TAG, "isRecreate " + isRecreate);
            if (isRecreate) {
                DateTimeUtils.cleanAlarmTag();
                restartOnlinActivity(mContext);
            }
            mPendingResult.finish();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Context context = (Context) params[0];
            Intent intent = (Intent) params[1];
            boolean isRecreate = false;
            Bundle extras = intent.getExtras();
            try {
                // Locks only this task instance, and each alarm gets a new one, so this does not
                // order two alarms against each other.
                synchronized (this) {
                    if (extras != null) {
                        String alarmTag = extras.getString("alarmTag");
                        RalnovikDebug.LogD(LOG_TAG, "alarmTag" + alarmTag);
                        if (DateTimeUtils.isAlarmSetted(alarmTag)) {
                            RalnovikDebug.LogD(LOG_TAG, "ateTimeUtils.isAlarmSetted(alarmTag)");
                            // Nothing happens unless the current time is still listed: an alarm
                            // for 830 that is handled at 831 finds no match and returns false.
                            if (DateTimeUtils.sAlarmTimeArray.contains(String.valueOf(DateTimeUtils.getCurrentTimeInt()))) {
                                // Removing the time first means a second delivery in the same
                                // minute fails the check above.
                                DateTimeUtils.sAlarmTimeArray.remove(String.valueOf(DateTimeUtils.getCurrentTimeInt()));
                                Calendar calendar = Calendar.getInstance();
                                Intent i = new Intent(context, RalnovikAlarmService.class);
                                // cancel only matches a PendingIntent with the same component,
                                // this time (HHmm) as request code and this date category of "D"
                                // plus year, 1-based month and day.
                                i.addCategory("D" + String.valueOf(calendar.get(Calendar.YEAR)) + String.valueOf(calendar.get(Calendar.MONTH) + 1) + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                                i.putExtra("msg", "ralnovik_playlist_alarm");
                                // Rebuilds a PendingIntent equal to the scheduled one, so cancel
                                // can remove that alarm.
                                PendingIntent pi = PendingIntent.getBroadcast(context, DateTimeUtils.getCurrentTimeInt(), i, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                mAlarmManager.cancel(pi);

                                RalnovikDebug.LogD(LOG_TAG, "isAudioServiceRunning" + RalnovikUtils.isAudioServiceRunning(AudioService.class, context));

                                // A refresh is requested only when the audio service is running
                                // and data is not synced; any other case returns false.
                                if (RalnovikUtils.isAudioServiceRunning(AudioService.class, context)) {
                                    if (RalnovikUtils.DEBUG) {
                                        Log.d(LOG_TAG, "AppConfig.sOnlineModeActivity != null");
                                    }

                                    if (!RalnovikUtils.isSyncData()) {
                                        if (RalnovikUtils.DEBUG) {
                                            Log.d(LOG_TAG, "forceUpdateData");
                                        }
                                        isRecreate = true;
                                    }
                                } else {
                                    RalnovikDebug.LogD(LOG_TAG, "AppConfig.sOnlineModeActivity == null");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                RalnovikDebug.LogD(LOG_TAG, e.getMessage());
            }
            return isRecreate;
        }
    }

    /**
     * Sends an implicit broadcast with only the "action_refresh" action, so any receiver
     * registered for that action gets it.
     */
    private void restartOnlinActivity(Context context) {
        if (context != null) {
            Intent refreshService = new Intent();
            RalnovikDebug.LogD(LOG_TAG, "Refresh Audio Service");
            refreshService.setAction("action_refresh");
            context.sendBroadcast(refreshService);
        }
    }

}
