/*
 * Launch screen. It keeps the screen on, loads debug settings and marks the user logged in when an
 * access token is stored. It then starts SignInActivity straight away and finishes. AppTracker's
 * two methods record page start and end with the analytics libraries, and each also updates the
 * app's active time.
 */
package com.ralnovik.lookrbroadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class LaunchActivity extends Activity {

    private static final int SLEEP_TIME = 1000;
    private boolean mIsFirstLaunch = true;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Static flag, set again each time this screen is created.
        RalnovikUtils.mIsFirstEnter = true;
        RalnovikDebug.loadDebug(this);
        setContentView(R.layout.activity_launch);

        SharedPreferences prefs = getSharedPreferences("go.ralnovik.cc", Context.MODE_PRIVATE);
        mIsFirstLaunch = prefs.getBoolean("FIRST_LAUNCH", true);


        mContext = LaunchActivity.this;
        // The token is read on the main thread here, before the next screen starts.
        if (!TextUtils.isEmpty(RalnovikUtils.getAccessToken(mContext))) {
            RalnovikUtils.setLoginStatus(mContext, true);
        }

        goModeChoose();
    }

    /**
     * Reads the token in the background, then on the main thread sets the login status and opens
     * the next screen. These are the same steps onCreate performs inline.
     */
    class AsyncAccessToken extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return RalnovikUtils.getAccessToken(mContext);
        }

        protected void onPostExecute(String token) {
            if (!TextUtils.isEmpty(token)) {
                RalnovikUtils.setLoginStatus(mContext, true);
            }
            goModeChoose();
        }
    }

    /**
     * The new-task flag lets this start from a non-activity context, and finish() takes the launch
     * screen off the back stack.
     */
    private void goModeChoose() {
        Intent i = new Intent(LaunchActivity.this, SignInActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * startTracker and stopTracker are meant to pair with an activity's onStart and onStop. The
     * second tracker runs only when MIBOX_VERSION is set, and its exceptions are ignored. A null
     * activity skips tracking but still updates the active time.
     */
    public static class AppTracker {

        public static void startTracker(Activity activity) {

            if (activity != null) {
                if (RalnovikUtils.MIBOX_VERSION) {
                    try {
                        MiStatInterface.recordPageStart(activity, activity.getClass().getSimpleName());
                    } catch (Exception ex) {
                        ;
                    }
                }

                EasyTracker easyTracker = EasyTracker.getInstance(activity.getApplicationContext());
                easyTracker.activityStart(activity);
            }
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

                EasyTracker easyTracker = EasyTracker.getInstance(activity.getApplicationContext());
                easyTracker.activityStop(activity);
            }
            RalnovikUtils.setActiveTime();
        }
    }
}
