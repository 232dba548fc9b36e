/*
 * Runs the online playback screen: each resume rebuilds the layout, hooks the download-progress
 * listener and starts AsyncSignUpDevice, which reads the offline device cache, fetches, registers
 * or signs up the device through RestManager, writes the result back to the cache and parses it.
 * The UpdateStatus it returns decides what the UI thread does next: open the activation or
 * data-entry screen, show the sync overlay, call reload or recreate. Playback runs in
 * AudioService; the activity only sends action broadcasts and learns the title, track index and
 * play state back through AudioReceiver. A null mContext marks the activity as paused or stopped,
 * and background steps check it before touching state.
 */
package com.ralnovik.lookrbroadcast;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ralnovik.lookrbroadcast.data.AudioData;
import com.ralnovik.lookrbroadcast.data.AudioPlayer;
import com.ralnovik.lookrbroadcast.data.DataManager;
import com.ralnovik.lookrbroadcast.data.DataParser;
import com.ralnovik.lookrbroadcast.net.InternetDecetor;
import com.ralnovik.lookrbroadcast.net.RestData;
import com.ralnovik.lookrbroadcast.net.RestManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class OnlineModeActivity extends BaseActivity implements
        PlayComponentCallback {
    /**
     * Resolved at runtime, so the log tag is the simple name of the concrete class.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * Milliseconds per second; sleeps and animation durations multiply it, so 3 * SECOND is 3000
     * ms.
     */
    private static final int SECOND = 1000;

    private static AudioPlayer sAudioPlayer;

    private SocketManager mSocketManager;
    private RestManager mRestManager;
    private Button mLogoutImg;
    private Button mLogoutBtn;
    private TextView mUserNameText;
    private LinearLayout mStatusLayout;
    private TextView mStatusText;
    private TextView mPlayList;
    private TextView mCurrentAudioTitle;
    private Button mPlayBtn;
    /**
     * Set to the application context in onStart, replaced by this in init, and cleared in deinit
     * and onStop; the sync task and play() treat null as a sign to stop.
     */
    private Context mContext;
    private RelativeLayout mMainView;
    private PlayComponentCallback mCallback;
    private DonutProgress mDonutProgress;
    private TextView mTime;
    private BroadcastReceiver mTickReceiver;
    private RelativeLayout mSyncLayout;
    private TextView mPercentageText;
    private View mMask;
    /**
     * Once any sync result in this instance has been NeedUpdate or ResourceReload, later Fail or
     * NoData results no longer send the user to another screen.
     */
    private boolean mIsUpdateSuccess;
    private int mCurrentApiVersion;
    private AudioReceiver mAudioReceiver;
    /**
     * Kept so deinit can cancel the running sync task.
     */
    private AsyncSignUpDevice mAsyncSignUp = null;
    private AsyncFayeConnect mASyncFayeConnect;
    /**
     * Guards onStartPlay so its body runs once per init; init resets it, and so does a parse that
     * reports an update is needed.
     */
    private boolean sIsPlaying = false;
    /**
     * Mirrors the service's play state as reported through AudioReceiver, and decides whether
     * playAudio sends pause or resume.
     */
    private boolean mIsPlaying = false;
    private String mCurrentJsonString = "";
    private int mFayeReconnectCount = 0;
    /**
     * Read and written only through the synchronized accessors below, which lock on this.
     */
    private boolean mServerSync = false;
    private boolean mIsFayeConnected = false;
    /**
     * Alternates between 0 and 1 on each tap of the logout image, selecting show or hide.
     */
    private int mLogout_flag = 0;

    /**
     * Static, so it holds across activity instances; while true, hideSyncProgressLayout returns
     * before touching any view.
     */
    private static boolean mLockSyncProgress = false;

    private synchronized boolean isServerSync() {
        return mServerSync;
    }

    private synchronized void setServerSync(boolean sync) {
        synchronized (this) {
            this.mServerSync = sync;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Gives mContext a value between onStart and init; init later swaps in the activity
        // itself.
        mContext = getApplicationContext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // deinit nulls mContext, so a sync task that finishes after this point skips its UI work
        // in onPostExecute.
        deinit();
        RalnovikUtils.setLookRunning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init calls setContentView on every resume, so each view field is rebound to a fresh
        // view; updateTime runs afterwards so the new mTime shows the clock at once instead of
        // waiting for the next minute tick.
        init();
        updateTime();
        RalnovikUtils.setLookRunning(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        mContext = null;
        RalnovikDebug.flushLogs();
    }

    /**
     * Applies sticky immersive mode and records the SDK level in mCurrentApiVersion, which
     * onWindowFocusChanged reads.
     */
    @SuppressLint("NewApi")
    private void hideSystemUI() {
        try {
            mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;

            // This work only for android 4.4+
            if (mCurrentApiVersion >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                                // nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status
                                // bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                // Hide the system bars again whenever they become visible
                final View decorView = getWindow().getDecorView();
                decorView
                        .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // The fullscreen bit is cleared when the system bars come back, so
                                // the same flag set is applied again.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    decorView
                                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                                                    // nav bar
                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status
                                                    // bar
                                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Do not need to handle with OS versions below 4.4
        if (mCurrentApiVersion < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // Regaining focus reapplies the same immersive flags as hideSystemUI.
        if (hasFocus) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                                    // nav
                                    // bar
                                    |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN // hide
                                    // status
                                    // bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for an action equal to the package name and released only in onDestroy, so it
        // stays registered across pause and resume while init replaces the views it updates.
        mAudioReceiver = new AudioReceiver();
        IntentFilter audio_filter = new IntentFilter();
        audio_filter.addAction(getPackageName());
        registerReceiver(mAudioReceiver, audio_filter);

        // The tick receiver refreshes the clock once a minute for the whole life of the activity.
        registerTime();
        updateTime();

        RalnovikDebug.LogD(TAG, "onCreate()");
    }

    private void init() {
        // Broadcasts "action_sync" before the layout is built.
        serviceSync();
        // Publishing the activity statically lets AsyncFayeConnect check that the screen is still
        // active; deinit clears it first.
        RalnovikUtils.sOnlineModeActivity = this;
        RalnovikUtils.CURRENT_MODE = RalnovikUtils.MODE.NET;
        setContentView(R.layout.activity_online_mode);
        hideSystemUI();
        mMainView = (RelativeLayout) findViewById(R.id.online_mainview);
        mSyncLayout = (RelativeLayout) findViewById(R.id.sync_layout);
        mDonutProgress = (DonutProgress) findViewById(R.id.sync_progress);
        mDonutProgress.setText("");
        mPercentageText = (TextView) findViewById(R.id.percentage_text);
        mPercentageText.setVisibility(View.INVISIBLE);
        mStatusLayout = (LinearLayout) findViewById(R.id.status_layout);
        mStatusText = (TextView) findViewById(R.id.status_text);
        mCurrentAudioTitle = (TextView) findViewById(R.id.current_audio);
        mPlayBtn = (Button) findViewById(R.id.playbtn);

        // The first icon comes from the static AudioData flag; AudioReceiver switches it later on
        // play or pause broadcasts.
        if (AudioData.sIsAudioPlaying) {
            mPlayBtn.setBackgroundResource(R.drawable.btn_pause_selector);
        } else {
            mPlayBtn.setBackgroundResource(R.drawable.btn_play_selector);
        }

        mPlayList = (TextView) findViewById(R.id.play_list);
        mCurrentAudioTitle.setText(AudioData.sCurrentAudio);
        // Lists the tracks starting at the current index, with the rest following in rotated
        // order.
        setRestPlayList(AudioData.sCurrentAudioIndex);
        mTime = (TextView) findViewById(R.id.time);
        mMask = findViewById(R.id.mask);
        // The log output view is shown and handed to RalnovikDebug only when the debug flag is set
        // and the layout contains it.
        if (RalnovikUtils.DEBUG) {
            TextView debugButton = (TextView) findViewById(R.id.debug_Log_output);

            if (debugButton != null) {
                debugButton.setVisibility(View.VISIBLE);
                debugButton.setText("Start log");
                debugButton.invalidate();

                RalnovikDebug.setView(debugButton, this);
            }
        }
        mRestManager = RestManager.getInstance(this);
        mContext = this;
        // Handed to DataParser.parseData as the PlayComponentCallback, through which onStartPlay
        // and reload can be reached.
        mCallback = this;
        mUserNameText = (TextView) findViewById(R.id.user_name);
        mLogoutImg = (Button) findViewById(R.id.logout);
        mLogoutBtn = (Button) findViewById(R.id.logout_btn);
        mLogoutImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the user id and logout button and the second hides them;
                // abs(flag - 1) flips 0 to 1 and 1 back to 0.
                if (mLogout_flag == 0) {
                    mUserNameText.setVisibility(View.VISIBLE);
                    mUserNameText.setText(RalnovikUtils.USER_ID);

                    mLogoutBtn.setVisibility(View.VISIBLE);
                } else {
                    mUserNameText.setVisibility(View.GONE);
                    mLogoutBtn.setVisibility(View.GONE);
                }

                mLogout_flag = Math.abs(mLogout_flag - 1);
            }
        });
        mLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the login flag and token, sends a pause only if playing (playAudio sends
                // action_pause when mIsPlaying is true), then opens sign-in and finishes this
                // screen.
                RalnovikUtils.setLoginStatus(mContext, false);
                RalnovikUtils.setAccessToken(mContext, "");
                if (mIsPlaying) {
                    playAudio(mMainView);
                }
                Intent intent = new Intent(OnlineModeActivity.this,
                        SignInActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // The sync overlay is shown at the start of every init and stays until playback starts or
        // progress passes 100.
        mSyncLayout.setVisibility(View.VISIBLE);
        // Progress can arrive from any thread, so each update is posted to the UI thread before
        // views are touched.
        DownloadProgressManager
                .setPercentageListener(new DownloadProgressManager.PercentageListener() {
                    @Override
                    public void onUpdated(final int progress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The donut and percentage appear only once
                                // DownloadProgressManager reports them visible, and nothing here
                                // hides them again.
                                if (mDonutProgress.getVisibility() != View.VISIBLE && DownloadProgressManager.isVisiable()) {
                                    mDonutProgress.setVisibility(View.VISIBLE);
                                }

                                if (mPercentageText.getVisibility() != View.VISIBLE && DownloadProgressManager.isVisiable()) {
                                    mPercentageText.setVisibility(View.VISIBLE);
                                }

                                showSyncProgressLayout();

                                if (mDonutProgress.getVisibility() == View.VISIBLE) {
                                    mDonutProgress.setProgress(progress);
                                    mPercentageText.setText(progress + "%");
                                }

                                // Exactly 100 keeps the overlay up; only a value above it, such as
                                // 101, starts the hide.
                                if (progress > 100) {
                                    hideSyncProgressLayout();
                                }
                            }
                        });
                    }
                });
        // Makes the coming sync task run the activation check, which clears this flag after one
        // use.
        RalnovikUtils.sNeedCheckActivie = true;
        sIsPlaying = false;
        // Makes the sync task take the needUpdate branch; onPostExecute clears it after any
        // result.
        RalnovikUtils.setSyncData(true);
        mAsyncSignUp = new AsyncSignUpDevice();
        // Passes forceUpdate = false; checkDevice is not passed, so it keeps its default of true.
        mAsyncSignUp.execute(false);

        try {
            new URI(RalnovikUtils.getHost() + ":9292/faye");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void reconnectFaye() {
        if (mASyncFayeConnect == null) {
            mASyncFayeConnect = new AsyncFayeConnect();
        }
    }

    /**
     * Sleeps five seconds off the UI thread, then connects the socket manager only if one exists,
     * the activity is still published and no connection is marked as open.
     */
    class AsyncFayeConnect extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            if (mSocketManager != null && RalnovikUtils.sOnlineModeActivity != null && !mIsFayeConnected) {
                mSocketManager.connectToServer(null);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Thread.sleep(5 * SECOND);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Unpublishes the activity first, so a pending AsyncFayeConnect won't connect, then cancels
     * the sync task, disconnects the socket and clears mContext before requesting finalization and
     * garbage collection.
     */
    @SuppressLint("NewApi")
    private void deinit() {
        RalnovikUtils.sOnlineModeActivity = null;
        deinitComponentList();
        if (mAsyncSignUp != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no redirect
            // or overlay change follows.
            mAsyncSignUp.cancel(true);
            mAsyncSignUp = null;
        }

        if (mSocketManager != null) {
            mSocketManager.disconnect();
        }

        mContext = null;
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Takes optional Boolean arguments, forceUpdate then checkDevice, and returns an UpdateStatus
     * that onPostExecute maps to UI actions on the main thread.
     */
    class AsyncSignUpDevice extends
            AsyncTask<Boolean, Void, UpdateStatus> {

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(UpdateStatus result) {
            // Skipped entirely once the activity has paused, because deinit nulled mContext.
            if (mContext != null) {
                setServerSync(false);
                // Fail and NoData redirect only while no earlier result has succeeded;
                // NoNeedUpdate falls through and only clears the sync flag below.
                if (result == UpdateStatus.Fail) {
                    RalnovikDebug.LogD(TAG, "UpdateStatus = Fail");
                    if (!mIsUpdateSuccess) {
                        activateDeviceActivity();
                    }
                } else if (result == UpdateStatus.NoData) {
                    RalnovikDebug.LogD(TAG, "UpdateStatus = NoData");
                    // No local data
                    if (!mIsUpdateSuccess) {
                        editDataDeviceActivity();
                    }
                } else if (result == UpdateStatus.ResourceReload) {
                    RalnovikDebug.LogD(TAG, "UpdateStatus = ResourceReload");
                    if (!mIsUpdateSuccess) {
                        mIsUpdateSuccess = true;
                    }

                    reload();
                } else if (result == UpdateStatus.NeedUpdate) {
                    RalnovikDebug.LogD(TAG, "UpdateStatus = NeedUpdate");
                    if (!mIsUpdateSuccess) {
                        mIsUpdateSuccess = true;
                    }
                    // Shows the overlay and fades the mask in over one second; a cancelled fade
                    // leaves the mask fully opaque instead of partly faded.
                    mSyncLayout.setVisibility(View.VISIBLE);
                    mMask.setVisibility(View.VISIBLE);
                    mMask.setAlpha((float) 0.0);
                    mMask.animate().alpha((float) 1.0).setDuration(1 * SECOND).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mMask.setAlpha((float) 1.0);
                        }
                    });
                } else if (result == UpdateStatus.RELAUNCH) {
                    recreate();
                }
                RalnovikUtils.setSyncData(false);
            }
        }

        @Override
        protected UpdateStatus doInBackground(Boolean... params) {
            if (mContext != null) {
                RalnovikDebug.LogD(OnlineModeActivity.this.TAG, "Sync data");
                JSONObject BMdataJSON = null;
                // The cache is read first, so an offline run can still parse the last stored
                // device data.
                BMdataJSON = DataManager.getOfflineCache(mContext);

                boolean forceUpdate = false;
                boolean checkDevice = true;
                // first argument forces an update, second one enables the device check
                if (params != null && params.length > 0) {
                    forceUpdate = params[0];
                    if (params.length > 1)
                        checkDevice = params[1];
                }

                try {
                    // The server time is fetched before the connectivity check; if it or any later
                    // step throws, the catch below leads to NeedUpdate or NoNeedUpdate based only
                    // on forceUpdate.
                    RalnovikUtils.mTimeStamp = String.valueOf(mRestManager
                            .getTime(true));
                    if (InternetDecetor.isConnectingToInternet(mContext)) {
                        if (!TextUtils.isEmpty(RalnovikUtils
                                .getAccessToken(mContext))) {
                            if (checkDevice) {
                                JSONObject deviceJSON = mRestManager.getDevice();

                                // With no device on the server but a cached copy, the cached JSON
                                // is kept and written back below.
                                if (deviceJSON == null) {
                                    if (BMdataJSON == null) {
                                        //No cache & no device
                                        RestData dataString = mRestManager.registerDevice(mContext,"android", RalnovikUtils.mTimeStamp, "");
                                        try {
                                            // The registration reply must hold a "device" object;
                                            // a failed parse or missing key returns Fail.
                                            BMdataJSON = new JSONObject(dataString.getContent()).getJSONObject("device");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return UpdateStatus.Fail;
                                        }
                                        if (BMdataJSON == null) {
                                            return UpdateStatus.Fail;
                                        }
                                    }
                                } else {
                                    BMdataJSON = deviceJSON;
                                }
                            }
                        } else {
                            //Have no LOGIN info!!
                            BMdataJSON = mRestManager.signUpDevice(mContext,"android", RalnovikUtils.mTimeStamp);
                        }

                        // The cache is rewritten with whatever JSON is now held, even when it is
                        // the unchanged cached copy.
                        if (BMdataJSON != null) {
                            //Have device info now!
                            DataManager.resetOfflineCache(BMdataJSON.toString(), mContext);
                        }
                    }
                    if (BMdataJSON != null) {
                        JSONObject info = null;
                        // Accepts either a wrapper holding "device" or a bare device object; a
                        // top-level access_token is saved, so later runs take the getDevice branch
                        // instead of signing up again.
                        if (BMdataJSON.has("device")) {
                            info = BMdataJSON.getJSONObject("device");
                        } else {
                            info = BMdataJSON;
                        }

                        if (BMdataJSON.has("access_token")) {
                            String accessToken = BMdataJSON
                                    .getString("access_token");
                            RalnovikUtils.setAccessToken(mContext, accessToken);
                        }

                        String timeStamp = RalnovikUtils.mTimeStamp;
                        if (InternetDecetor.isConnectingToInternet(mContext)) {
                            // The activation check runs once per init because the flag is cleared
                            // before checking; a negative result returns Fail.
                            if (RalnovikUtils.sNeedCheckActivie) {
                                RalnovikUtils.sNeedCheckActivie = false;
                                if (DataParser.checkActivated(info) < 0) {
                                    return UpdateStatus.Fail;
                                }
                            }
                        }

                        if (RalnovikUtils.isSyncData()) {
                            // When the sync flag is set and an update is needed, this returns
                            // NeedUpdate straight away and skips the incomplete-resource check
                            // below.
                            if (DataParser.needUpdate(info)) {
                                sIsPlaying = false;

                                mCurrentJsonString = DataParser.parseData(mContext, info,
                                        mCallback, false);
                                return UpdateStatus.NeedUpdate;
                            } else {
                                mCurrentJsonString = DataParser.parseData(mContext, info,
                                        mCallback, true);
                            }
                        } else {
                            mCurrentJsonString = DataParser.parseData(mContext, info,
                                    mCallback, false);
                        }
                        // Resources left incomplete after parsing give ResourceReload, or
                        // NeedUpdate when the caller forced an update.
                        if (DataManager.sDataCache.mIncompletedResources.size() > 0) {
                            if (forceUpdate) {
                                return UpdateStatus.NeedUpdate;
                            } else {
                                return UpdateStatus.ResourceReload;
                            }
                        }
                    }


                    if (InternetDecetor.isConnectingToInternet(mContext)) {
                        // The flag is still set here only if the block above did not run its
                        // check, for example when no device JSON was obtained.
                        if (RalnovikUtils.sNeedCheckActivie) {
                            RalnovikUtils.sNeedCheckActivie = false;
                            if (DataParser.checkActivated(BMdataJSON) < 0) {
                                return UpdateStatus.Fail;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (forceUpdate) {
                    return UpdateStatus.NeedUpdate;
                } else {
                    return UpdateStatus.NoNeedUpdate;
                }
            } else {
                // The activity paused before the task started, so nothing is fetched.
                return UpdateStatus.NoNeedUpdate;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deinit();
        // Both receivers were registered in onCreate, so they are released here, not in onPause.
        unregisterReceiver(mAudioReceiver);
        unregisterReceiver(mTickReceiver);
    }

    @SuppressLint("NewApi")
    public void showSyncProgressLayout() {
        // Null-checked because the progress listener can call it before init has bound the layout.
        if (mSyncLayout != null) {
            mSyncLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay, then fades the mask from opaque to transparent over three seconds and
     * removes it.
     */
    @SuppressLint("NewApi")
    public void hideSyncProgressLayout() {
        if (mLockSyncProgress) {
            return;
        }

        if (mSyncLayout != null && mSyncLayout.getVisibility() != View.GONE) {
            mSyncLayout.setVisibility(View.GONE);
        }

        if (mMask != null) {
            mMask.setAlpha((float) 1.0);
            mMask.setVisibility(View.VISIBLE);
            mMask.animate().alpha((float) 0.0).setDuration(3 * SECOND)
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            mMask.setVisibility(View.GONE);
                            // Hides the sync layout again in case a progress update showed it
                            // during the fade.
                            mSyncLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }
                    });
        }
    }

    private void deinitComponentList() {

    }

    public void play() {
        // This uses the same lock as other code synchronising on RalnovikUtils.ASYNC_OBJECT. It
        // returns at once if the activity was paused.
        synchronized (RalnovikUtils.ASYNC_OBJECT) {
            if (mContext == null) {
                return;
            }
            // Hides the overlay, shows the success notice and syncs the cache before any playback
            // request goes out.
            hideSyncProgressLayout();

            showStatus(SyncStatus.Success);

            DataManager.syncCache();
            deinitComponentList();

            // A service that is not running is started; one already running is told to play
            // through the "action_play" broadcast.
            if (!RalnovikUtils.isAudioServiceRunning(
                    AudioService.class, this)) {
                startService(new Intent(this, AudioService.class));
            } else {
                servicePlay();
            }
        }
    }

    /**
     * Finishing means pressing back from the activation screen won't return here.
     */
    private void activateDeviceActivity() {
        RalnovikDebug.LogD(TAG, "activateDeviceActivity()");
        Intent intent = new Intent(this, ActivateGuildActivity.class);
        startActivity(intent);
        finish();
    }

    private void editDataDeviceActivity() {
        RalnovikDebug.LogD(TAG, "editDataDeviceActivity()");
        Intent intent = new Intent(this, EditDataGuildActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void reload() {


    }

    /**
     * ACTION_TIME_TICK is delivered once a minute and only to receivers registered in code, which
     * is why this is done at runtime.
     */
    private void registerTime() {
        mTickReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    updateTime();
                }
            }
        };

        registerReceiver(mTickReceiver, new IntentFilter(
                Intent.ACTION_TIME_TICK));
    }

    private void updateTime() {
        if (mTime != null) {
            Calendar cal = Calendar.getInstance();
            // 24-hour hours and minutes, such as "14:05".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String currentTime = sdf.format(cal.getTime());
            mTime.setText(currentTime);
        }
    }

    private void refreshLayout() {
        mMainView.requestLayout();
        mMainView.invalidate();
    }

    /**
     * Only Success shows a notice; any other status leaves the layout as it is.
     */
    @SuppressLint("NewApi")
    private void showStatus(SyncStatus status) {
        if (status == SyncStatus.Success) {
            mStatusLayout.setBackgroundResource(R.drawable.notice_success_bg);

            mStatusLayout.setAlpha((float) 0.0);
            mStatusLayout.setVisibility(View.VISIBLE);
            mStatusText.setText(R.string.update_success);

            // Status notice fades in over one second, stays three seconds, then fades out over
            // two.
            // The fade-out's start delay stays on the animator, so the fade-in clears it.
            mStatusLayout.animate().setStartDelay(0).alpha((float) 1.0).setDuration(1 * SECOND)
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            // The fade-out drops this listener, or its end would start it again.
                            mStatusLayout.animate().setListener(null).setStartDelay(3 * SECOND)
                                    .alpha((float) 0.0).setDuration(2 * SECOND);
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }
                    });
        }
    }

    @Override
    public synchronized void onStartPlay() {
        if (!sIsPlaying) {
            sIsPlaying = true;
            hideSyncProgressLayout();
            refreshLayout();
            play();
            new AsyncUpdateFinish().execute();
        }
    }

    /**
     * Builds the track list rotated to start at restIndex, without extensions; for [a.mp3, b.mp3,
     * c] and index 1 the loop runs i = 1..3, j = 1, 2, 0, giving "b", "c", "a". A name whose only
     * dot is at position 0 stays whole.
     */
    private void setRestPlayList(int restIndex) {
        if (restIndex > -1) {
            String playList = "";

            if (AudioData.sAudioList != null) {
                for (int i = restIndex; i < AudioData.sAudioList.size() + restIndex; i++) {
                    int j = i % AudioData.sAudioList.size();

                    if (AudioData.sAudioList.get(j).lastIndexOf(".") > 0) {
                        playList += AudioData.sAudioList.get(j).substring(0,
                                AudioData.sAudioList.get(j).lastIndexOf("."))
                                + "\r\n";
                    } else {
                        playList += AudioData.sAudioList.get(j) + "\r\n";
                    }
                }
            }
            if (mPlayList != null) {
                mPlayList.setText(playList);
            }
        } else {
            // A negative index clears the list only when there are no tracks; otherwise the shown
            // list stays as it was.
            if (AudioData.sAudioList != null
                    && AudioData.sAudioList.size() != 0) {
                return;
            }

            if (mPlayList != null) {
                mPlayList.setText("");
            }
        }
    }

    /**
     * Only requests a toggle; mIsPlaying and the button icon change when AudioReceiver gets the
     * service's play or pause reply.
     */
    public synchronized void playAudio(View v) {
        Intent intent = new Intent();
        if (mIsPlaying) {
            intent.setAction("action_pause");
        } else {
            intent.setAction("action_resume");
        }
        this.sendBroadcast(intent);
    }

    private synchronized void servicePlay() {
        Intent intent = new Intent();
        intent.setAction("action_play");
        this.sendBroadcast(intent);
    }

    private synchronized void serviceSync() {
        Intent intent = new Intent();
        intent.setAction("action_sync");
        this.sendBroadcast(intent);
    }

    private enum UpdateStatus {
        Fail, NeedUpdate, NoNeedUpdate, ResourceReload, NoData, RELAUNCH
    }

    private enum SyncStatus {
        Success, Fail
    }

    /**
     * Each broadcast may update the title (extension stripped), the rotated track list and, on
     * "play" or "pause", the play state and button icon.
     */
    public class AudioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            String title = bundle.getString("audio_title");
            if (!TextUtils.isEmpty(title)) {
                if (title.lastIndexOf(".") > 0) {
                    mCurrentAudioTitle.setText(title.substring(0,
                            title.lastIndexOf(".")));
                } else {
                    mCurrentAudioTitle.setText(title);
                }
                mCurrentAudioTitle.invalidate();
            }
            
            // Bundle.getInt returns 0 when "audio_index" is missing, so the list then starts from
            // the first track.
            int restIndex = bundle.getInt("audio_index");
            setRestPlayList(restIndex);
            
            String action = bundle.getString("audio_action");
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("play")) {
                    // A play report also removes the sync overlay, in case playback began while it
                    // was still showing.
                    hideSyncProgressLayout();
                    mIsPlaying = true;
                    if (mPlayBtn != null) {
                        mPlayBtn.setBackgroundResource(R.drawable.btn_pause_selector);
                    }
                } else if (action.equals("pause")) {
                    mIsPlaying = false;
                    if (mPlayBtn != null) {
                        mPlayBtn.setBackgroundResource(R.drawable.btn_play_selector);
                    }
                }
            }
        }
    }

    /**
     * Reports the current JSON version to the server off the UI thread once playback has started.
     */
    class AsyncUpdateFinish extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            String version = String.valueOf(DataManager
                    .getCurrentJSONVersion());
            mRestManager.updateFinish(version);
            return null;
        }
    }
}
