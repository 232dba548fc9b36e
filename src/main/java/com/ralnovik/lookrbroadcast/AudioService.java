/*
 * Runs as a started Android service that keeps an audio player filled with the scheduled audios
 * and announcements, syncs device data with a REST server and reacts to Faye push messages.
 * onCreate launches a device sign-up and the push socket; onStartCommand creates the player, loads
 * the audios whose play period encloses now and registers a receiver whose minute tick drives
 * syncToServer. syncToServer fires playlist alarms and announcements and, when its time gate
 * passes, starts AsyncCheckObservations, which starts AsyncSignUpDevice when the server's content
 * version differs from the local one. The sign-up task parses the device JSON into DataManager and
 * returns an UpdateStatus that chooses how the player is refilled and restarted. mServerSync, the
 * static sync flag in RalnovikUtils and the task handles are shared between these tasks and the
 * main thread.
 */
package com.ralnovik.lookrbroadcast;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovik.lookrbroadcast.data.AudioCallback;
import com.ralnovik.lookrbroadcast.data.AudioData;
import com.ralnovik.lookrbroadcast.data.AudioPlayer;
import com.ralnovik.lookrbroadcast.data.DataManager;
import com.ralnovik.lookrbroadcast.data.DataParser;
import com.ralnovik.lookrbroadcast.data.DateTimeUtils;
import com.ralnovik.lookrbroadcast.data.MediaManager;
import com.ralnovik.lookrbroadcast.net.InternetDecetor;
import com.ralnovik.lookrbroadcast.net.RestData;
import com.ralnovik.lookrbroadcast.net.RestManager;

import com.saulpower.fayeclient.FayeClient;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * The service passes itself to AudioPlayer.getInstance twice and to DataParser.parseData as
 * mCallback; the player reports back through onPlay and onStop.
 */
public class AudioService extends Service implements AudioCallback, PlayComponentCallback {

    public final String TAG = getClass().getSimpleName();

    /**
     * Milliseconds in a second; scales the five-second Faye retry delay and the two-minute sync
     * window, 2 * 60 * 1000 = 120000 ms.
     */
    private final static int SECOND = 1000;

    /**
     * Null until the first onStartCommand; syncToServer, reloadAudio, reloadAudioIfNoChange and
     * the receiver check it before use.
     */
    private AudioPlayer sAudioPlayer;
    private SocketManager mSocketManager;
    /**
     * True while a sign-up started by AsyncCheckObservations is pending; set there and cleared in
     * AsyncSignUpDevice.onPostExecute, and read and written only through the synchronized
     * accessors so the main thread and background tasks agree.
     */
    private boolean mServerSync;
    private RestManager mRestManager;
    private Context mContext;
    private PlayComponentCallback mCallback;
    /* faye parameter */
    private int mFayeReconnectCount = 0;
    /**
     * Kept by mFayeListener and read by AsyncFayeConnect, so a retry is skipped once the socket
     * has come back on its own.
     */
    private boolean mIsFayeConnected = false;
    /**
     * Keys and values of a push message; e.g. {"action":"toggle","data":"off"} leads to a pause
     * broadcast.
     */
    private final static String FAYE_ACTION = "action";
    private final static String FAYE_DATA = "data";
    private final static String FAYE_PLAY = "play";
    private final static String FAYE_TOGGLE = "toggle";
    private final static String FAYE_UPDATE = "update";
    private final static String FAYE_DATA_ON = "on";
    private final static String FAYE_DATA_OFF = "off";

    /**
     * Handles to the running background tasks, kept so a newer sign-up can cancel an older one and
     * onDestroy can cancel both.
     */
    private AsyncSignUpDevice mAsyncSignUp = null;
    private AsyncCheckObservations mAsyncCheckObservations = null;
    /**
     * Only one reconnect task exists at a time; reconnectFaye replaces it once it has finished.
     */
    private AsyncFayeConnect mASyncFayeConnect;
    private AudioReceiver mAudioReceiver;
    /**
     * Minute of the last handled TIME_TICK; -1 so the first tick always counts as a new minute,
     * and connectFaye maps it to 0.
     */
    private int mLastMinute = -1;
    /**
     * Set to true by reloadAudio with check true, and back to false when the player reports a
     * track with index 0 or more.
     */
    private boolean mListUpdate = false;
    /**
     * Zero means no observation check since the service started or since the last action_sync;
     * syncToServer sets it once from the clock and does not move it while it is non-zero.
     */
    private long mSyncTimeStamp = 0;

    @Override
    public void onStartPlay() {
        new AsyncDownloadFinish(mContext).execute();
    }

    /**
     * Result of AsyncSignUpDevice; its onPostExecute turns each value into one way of refilling
     * and restarting the player.
     */
    private static enum UpdateStatus {
        Fail, ForceUpdate, NeedUpdate, NoNeedUpdate, ResourceReload, NoData, RELAUNCH
    }

    @Override
    public void onCreate() {
        mCallback = this;
        mContext = getApplicationContext();
        connectFaye();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mCallback = this;
        // Built once; a later start command reuses the same player.
        if (sAudioPlayer == null) {
            sAudioPlayer = AudioPlayer.getInstance(this, this);
        }
        // Only audios whose start and end times enclose now go to the player; null entries are
        // skipped, and with an empty list nothing is loaded or played here.
        if (DataManager.sDataCurrent.mAudios.size() > 0) {
            Log.d("TICK_DEBUG","setAudioDataList onStartCommand");
            for (int i = 0; i < DataManager.sDataCurrent.mAudios.size(); i++) {
                Log.d("TICK_DEBUG","i:"+i);
                if (DataManager.sDataCurrent.mAudios.get(i)!=null) {
                    if (DateTimeUtils
                        .isInPlayPeriod(DataManager.sDataCurrent.mAudios.get(i).getStartTime(),
                            DataManager.sDataCurrent.mAudios.get(i).getEndTime(),
                            "")) {
                    Log.d("TICK_DEBUG","start:"+DataManager.sDataCurrent.mAudios.get(i).getStartTime());
                    sAudioPlayer.setAudioDataList(DataManager.sDataCurrent.mAudios.get(i));
                }

                }
            }
            // Announcements are set and playback starts only inside the non-empty branch.
            sAudioPlayer.setAnnouncementList(DataManager.sDataCurrent.mAnnouncements);
            RalnovikDebug.LogD("CheckPlay","onStartCommand");
            sAudioPlayer.play();
        }
        // A service started again replaces its receiver rather than adding one.
        if (mAudioReceiver != null) unregisterReceiver(mAudioReceiver);
        mAudioReceiver = new AudioReceiver();
        IntentFilter filter = new IntentFilter();
        // Custom actions sent within the app, plus the system minute tick that drives periodic
        // sync.
        filter.addAction("action_resume");
        filter.addAction("action_pause");
        filter.addAction("action_play");
        filter.addAction("action_refresh");
        filter.addAction("action_sync");
        filter.addAction("android.intent.action.TIME_TICK");
        filter.addAction("action_resource_downloadcomplete");
        registerReceiver(mAudioReceiver, filter);
        // Minute 0 counts as even, so this start always launches an observation check now that the
        // player exists.
        syncToServer(0);
        Log.d("BootDebug","syncToServer");
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is never read here.
        return START_STICKY;
    }

    class AsyncDownloadFinish extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so the pending task does not keep the context alive; if the context has been
         * cleared the task does nothing.
         */
        WeakReference<Context> weakContext;

        public AsyncDownloadFinish(Context context) {
            weakContext = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (weakContext != null && weakContext.get() != null) {
                // mRestManager can still be null when playback starts before any sign-up task has
                // run, so it is created here if needed.
                if (mRestManager == null) {
                    mRestManager = RestManager.getInstance(weakContext.get());
                }
                mRestManager.putDownlodFinish(100L);

            }
            return null;
        }
    }

    /**
     * Asks the server whether its content version has moved on; onPostExecute then starts
     * AsyncSignUpDevice to fetch and parse the new data.
     */
    class AsyncCheckObservations extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean needReload) {
            if (isCancelled()) return;
            // isServerSync keeps a second sign-up from starting while one launched from here is
            // pending. The arguments (false, needReload) reach doInBackground as needReload false
            // and needUpdate true.
            if (!isServerSync() && needReload) {
                setServerSync(true);
                RalnovikUtils.setSyncData(true);
                Log.d("TICK_DEBUG","go AsyncSignUpDevice");
                Log.d("ThreadDebug","go AsyncSignUpDevice");
                // An older sign-up task is cancelled before its replacement starts; a cancelled
                // AsyncTask does not get onPostExecute, so the new task is the one that clears the
                // sync flag.
                if (mAsyncSignUp == null) {
                    mAsyncSignUp = new AsyncSignUpDevice();
                    mAsyncSignUp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false, needReload);
                }
                else {
                    if (!mAsyncSignUp.isCancelled()) {
                        Log.d("ThreadDebug","cancel");
                        mAsyncSignUp.cancel(true);
                    }
                    mAsyncSignUp = new AsyncSignUpDevice();
                    mAsyncSignUp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false, needReload);
                }
            } else {
                Log.d("TICK_DEBUG","isServerSync():"+isServerSync());
                Log.d("ThreadDebug","isServerSync true");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns true only when online, mRestManager exists and the reply carries a version
            // different from the local one; e.g. server 12 against local 11 gives true. Offline, a
            // missing version or any network or parse exception gives false.
            if (isCancelled()) return false;
            Log.d("TICK_DEBUG","AsyncCheckObservations");
            if (InternetDecetor.isConnectingToInternet(mContext) && mRestManager != null) {
                try {
                    String json = mRestManager.checkObservations();

                    JSONObject dataJson = new JSONObject(json);

                    if (dataJson.has("apply_at")) {
                        // apply_at is passed on whether or not the version changed.
                        DataManager.checkPreloadContentExist(dataJson.getInt("apply_at"));
                    }

                    if (dataJson.has("version")) {
                        int version = dataJson.getInt("version");
                        Log.d("TICK_DEBUG","version:"+version);
                        Log.d("TICK_DEBUG","DataManager.getCurrentJSONVersion():"+DataManager.getCurrentJSONVersion());
                        if (version != DataManager.getCurrentJSONVersion()) {
                            return true;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
    }


    /**
     * Fetches or registers the device record, caches it offline, parses it into DataManager and
     * reports how much must be reloaded. The first parameter is needReload (default false), the
     * second needUpdate (default true).
     */
    class AsyncSignUpDevice extends AsyncTask<Boolean, Void, UpdateStatus> {
        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(UpdateStatus status) {
            // Runs on the main thread; the flag is cleared first so a later observation check may
            // start another sign-up.
            setServerSync(false);
            // Fail leaves the player as it is. ResourceReload refills without stopping, both
            // update states stop, refill and reset the play index, and NoNeedUpdate refills
            // without stopping or clearing.
            if (status == UpdateStatus.Fail) {
                RalnovikDebug.LogD(TAG, "UpdateStatus = Fail");
            } else if (status == UpdateStatus.NoData) {
                RalnovikDebug.LogD(TAG, "UpdateStatus = NoData");
                reloadAudio();
            } else if (status == UpdateStatus.ResourceReload) {
                RalnovikDebug.LogD(TAG, "UpdateStatus = ResourceReload");
                reloadAudio(false, false);
            } else if (status == UpdateStatus.NeedUpdate) {
                RalnovikDebug.LogD(TAG, "UpdateStatus = NeedUpdate");
                reloadAudio(true, true);
            } else if (status == UpdateStatus.ForceUpdate) {
                RalnovikDebug.LogD(TAG, "UpdateStatus = NeedUpdate");
                reloadAudio(true, true);
            } else if (status == UpdateStatus.RELAUNCH) {
                RalnovikDebug.LogD(TAG, "UpdateStatus.RELAUNCH");
                reloadAudio();
            } else {
                RalnovikDebug.LogD(TAG, "UpdateStatus.NoNeedToUpdate");
                reloadAudioIfNoChange();
            }
            // Cleared after every outcome, so a later sign-up takes the isSyncData false branch
            // unless an observation check sets the flag again.
            RalnovikUtils.setSyncData(false);
        }

        @Override
        protected UpdateStatus doInBackground(Boolean... params) {
            Log.d("ThreadDebug","doInBackground");
            // Also sets the shared field that AsyncCheckObservations needs before it can query the
            // server.
            mRestManager = RestManager.getInstance(mContext);
            if (mContext == null)
                RalnovikDebug.LogD(TAG, "mContext != null ");
            if (mContext != null) {
                Log.d("ThreadDebug","mContext != null");
                RalnovikDebug.LogD(TAG, "Sync data");
                // The offline cache is the fallback: offline, without needUpdate, or when the
                // server returns no device, this cached JSON is what gets parsed.
                JSONObject json = DataManager.getOfflineCache(mContext);
                boolean needReload = false;
                boolean needUpdate = true;
                if (params != null && params.length > 0) {
                    needReload = params[0];
                    if (params.length > 1) {
                        needUpdate = params[1];
                    }
                }

                try {
                    // From here on any exception skips parsing and ends in NoNeedUpdate or
                    // ForceUpdate below.
                    String timestamp = String.valueOf(mRestManager.getTime(true));
                    RalnovikUtils.mTimeStamp = timestamp;
                    if (InternetDecetor.isConnectingToInternet(mContext)) {
                        // With an access token the device is fetched; without one the device signs
                        // up and the returned JSON replaces the cached one.
                        if (!TextUtils.isEmpty(RalnovikUtils.getAccessToken(mContext))) {
                            if (needUpdate) {
                                JSONObject device = mRestManager.getDevice();
                                if (device == null) {
                                    // Register only when there is no offline cache to fall back on
                                    if (json == null) {
                                        // The registration reply is unwrapped from its device key;
                                        // a malformed reply ends the task as Fail.
                                        RestData registerRestData = mRestManager
                                                .registerDevice(mContext, "android", timestamp, "");
                                        try {
                                            json = new JSONObject(
                                                registerRestData.getContent()).getJSONObject(
                                                "device");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return UpdateStatus.Fail;
                                        }
                                        if (json == null) {
                                            return UpdateStatus.Fail;
                                        }

                                    }
                                } else {
                                    json = device;
                                }
                            }
                        } else {
                            json = mRestManager.signUpDevice(mContext, "android", timestamp);
                        }

                        if (json != null) {
                            // Whatever JSON is current after an online round trip, cached or
                            // fresh, becomes the new offline cache.
                            DataManager.resetOfflineCache(json.toString(), mContext);
                        }
                    }

                    if (json != null) {
                        JSONObject deviceObject = json;
                        // Accepts both the wrapped form {"device": {...}} and a bare device
                        // object.
                        if (json.has("device")) {
                            deviceObject = json.getJSONObject("device");
                        }

                        // A top-level token is stored, so the next run takes the getDevice branch
                        // instead of signing up again.
                        if (json.has("access_token")) {
                            RalnovikUtils.setAccessToken(mContext,
                                json.getString("access_token"));
                        }

                        // Once the flag is cleared, this check is skipped until something sets it
                        // again; a negative result ends the task with Fail before any parsing.
                        if ((InternetDecetor.isConnectingToInternet(mContext)) && RalnovikUtils.sNeedCheckActivie) {
                            RalnovikUtils.sNeedCheckActivie = false;
                            if (DataParser.checkActivated(deviceObject) < 0) {
                                return UpdateStatus.Fail;
                            }
                        }
                        Log.d("JSONDebug",deviceObject.toString());
                        // isSyncData is set by AsyncCheckObservations before it starts this task.
                        // In that branch a needed update is parsed with false and reported as
                        // NeedUpdate, otherwise parsed with true. In the other branch a needed
                        // update is parsed only when the cached JSON text is empty, then
                        // NeedUpdate is returned.
                        if (RalnovikUtils.isSyncData()) {
                            Log.d("BootDebug","RalnovikUtils.isSyncData() true");
                            if (DataParser.needUpdate(deviceObject)) {
                                DataParser.parseData(mContext, deviceObject, mCallback, false);

                                return UpdateStatus.NeedUpdate;
                            }
                            DataParser.parseData(mContext, deviceObject, mCallback, true);
                        } else {
                            Log.d("BootDebug","RalnovikUtils.isSyncData() false");
                            if (DataParser.needUpdate(deviceObject)) {
                                if (TextUtils.isEmpty(DataManager.sDataCache.sJsonData))
                                    DataParser.parseData(mContext, deviceObject, mCallback, false);
                                return UpdateStatus.NeedUpdate;
                            }
                            DataParser.parseData(mContext, deviceObject, mCallback, false);
                        }
                        // Parsed data with resources still incomplete asks for a refill without
                        // stopping playback, or ForceUpdate when needReload is true.
                        if (DataManager.sDataCache.mIncompletedResources.size() > 0) {
                            if (needReload) {
                                Log.d(TAG,"force == true");
                                return UpdateStatus.ForceUpdate;
                            }
                            return UpdateStatus.ResourceReload;
                        }
                    }
                    // Reached with the flag set when the earlier check was skipped because json
                    // was null or the device was offline at that point.
                    if ((InternetDecetor.isConnectingToInternet(mContext)) && RalnovikUtils.sNeedCheckActivie) {
                        RalnovikUtils.sNeedCheckActivie = false;
                        if (DataParser.checkActivated(json) < 0) {
                            return UpdateStatus.Fail;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs that reach this point, including those cut short by an exception or with no
                // JSON at all, report ForceUpdate when needReload is true and NoNeedUpdate
                // otherwise.
                if (needReload) {
                    Log.d("CheckPlay","force");
                    return UpdateStatus.ForceUpdate;
                } else {
                    return UpdateStatus.NoNeedUpdate;
                }
            }
            // Without a context nothing is synced.
            return UpdateStatus.NoNeedUpdate;
        }
    }

    @Override
    public void onDestroy() {
        // Each teardown step is guarded because any of these may never have been created, e.g.
        // when the service is destroyed before onStartCommand.
        if (sAudioPlayer != null) sAudioPlayer.stop();
        if (mSocketManager != null) mSocketManager.disconnect();
        if (mAudioReceiver != null) unregisterReceiver(mAudioReceiver);
        if (mAsyncCheckObservations != null && !mAsyncCheckObservations.isCancelled())
            mAsyncCheckObservations.cancel(true);
        if (mAsyncSignUp != null && !mAsyncSignUp.isCancelled()) mAsyncSignUp.cancel(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onPlay(String title, int index) {
        // A negative index leaves mListUpdate as set by reloadAudio with check true.
        if(index>=0) {
            Log.d("BackDebug","onPlay:"+title);
            mListUpdate = false;
        }
        Intent intent = new Intent();
        // The package name serves as the action; receivers listening for it get the title, index
        // and play.
        intent.setAction(getPackageName());
        intent.putExtra("audio_title", title);
        intent.putExtra("audio_index", index);
        intent.putExtra("audio_action", "play");
        sendBroadcast(intent);
    }

    @Override
    public void onStop() {
        // Same package-name action as onPlay, with pause as the only extra.
        Intent intent = new Intent();
        intent.setAction(getPackageName());
        intent.putExtra("audio_action", "pause");
        sendBroadcast(intent);
    }

    private synchronized boolean isServerSync() {
        return mServerSync;
    }

    private synchronized void setServerSync(boolean serverSync) {
        mServerSync = serverSync;
    }

    @Override
    public void reload() {
    }

    private void connectFaye() {
        // Starts a sign-up with needReload false and the default needUpdate true, then a sync that
        // returns at once while the player is null.
        mAsyncSignUp = new AsyncSignUpDevice();
        mAsyncSignUp.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, false);
        // mLastMinute is -1 before any tick, so 0 is passed.
        int minute = mLastMinute;
        syncToServer(minute <= 0?0:minute);

        try {
            // Subscribes to the channel /devices/<uid> on port 9292 of the configured host, with
            // callbacks on the main looper. A bad URI is only logged and leaves mSocketManager
            // null, which onDestroy and AsyncFayeConnect check.
            mSocketManager = SocketManager.getInstance(mContext, new Handler(Looper.getMainLooper()),
                    new URI(RalnovikUtils.getHost() + ":9292/faye"), "/devices/" + RalnovikUtils.getUid(mContext));
            mSocketManager.setFayeListener(mFayeListener);
            mSocketManager.connectToServer(null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Push messages from the server: {"action": ..., "data": ...}. Toggle and update go through the
     * same broadcasts as the screen's play button and a sync request.
     */
    private final FayeClient.FayeListener mFayeListener = new FayeClient.FayeListener() {
        @Override
        public void connectedToServer() {
            mIsFayeConnected = true;
        }

        @Override
        public void disconnectedFromServer() {
            // Each disconnect schedules a delayed retry through reconnectFaye.
            mIsFayeConnected = false;
            reconnectFaye();
        }

        @Override
        public void messageReceived(JSONObject json) {
            // optString yields an empty string for a missing key, so partial messages match no
            // branch, and a toggle with data other than on or off is ignored.
            String action = json.optString(FAYE_ACTION);
            String data = json.optString(FAYE_DATA);
            if (FAYE_PLAY.equals(action)) {
                fayeAnnouncement(data);
            } else if (FAYE_TOGGLE.equals(action) && FAYE_DATA_ON.equals(data)) {
                sendBroadcast(new Intent(AudioData.ACTION_RESUME));
            } else if (FAYE_TOGGLE.equals(action) && FAYE_DATA_OFF.equals(data)) {
                sendBroadcast(new Intent(AudioData.ACTION_PAUSE));
            } else if (FAYE_UPDATE.equals(action)) {
                sendBroadcast(new Intent(AudioData.ACTION_SYNC));
            }
        }
    };

    private void fayeAnnouncement(String data) {
        // Data that does not parse leaves playback untouched; otherwise the regular audio is
        // paused before the pushed announcement is handed to the player.
        AudioData audioData = DataParser.parseFayeAnnouncement(data);
        if (audioData != null) {
            sAudioPlayer.pause(true);
            sAudioPlayer.playAnnouncement(audioData, true);
            sAudioPlayer.pauseAnnouncement();
        }
    }

    /**
     * Stops first and refills without resetting the play index.
     */
    private void reloadAudio() {
        reloadAudio(false, true);
    }

    /**
     * Refills the player from DataManager after syncCache. needStop shows the sync progress screen
     * when the online activity exists and stops playback first; check resets the play index and
     * sets mListUpdate. Unlike reloadAudioIfNoChange, announcements are set and play is called
     * even when no audios exist.
     */
    private void reloadAudio(boolean check, boolean needStop) {
        if (sAudioPlayer != null) {
            if (needStop) {
                if (RalnovikUtils.sOnlineModeActivity != null){
                    try{
                        // A failure in the activity's UI call is only logged, so the reload still
                        // goes on.
                        RalnovikUtils.sOnlineModeActivity.showSyncProgressLayout();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                sAudioPlayer.stop();
            }
            DataManager.syncCache();

			// Cleared before the list is rebuilt from the current data.
			sAudioPlayer.clearRandomAudioList();
			if (DataManager.sDataCurrent.mAudios.size() > 0) {
                Log.d("TICK_DEBUG","setAudioDataList reloadAudio");
				for (int i = 0; i < DataManager.sDataCurrent.mAudios.size(); i++) {
                    Log.d("TICK_DEBUG","i:"+i);
					if (DataManager.sDataCurrent.mAudios.get(i)!=null) {
                        if (DateTimeUtils.isInPlayPeriod(DataManager.sDataCurrent.mAudios
                            .get(i).getStartTime(), DataManager.sDataCurrent.mAudios.get(i)
                            .getEndTime(), "")) {

                            Log.d("TICK_DEBUG","start:"+DataManager.sDataCurrent.mAudios.get(i).getStartTime());
                            sAudioPlayer.setAudioDataList(DataManager.sDataCurrent.mAudios.get(i));
                        }
                    }
                }
			}

			sAudioPlayer.setAnnouncementList(DataManager.sDataCurrent.mAnnouncements);
            RalnovikDebug.LogD("VoicerDebug","reloadAudio force:"+check);
            if (check){
                mListUpdate = true;
                Log.d("BackDebug","mListUpdate = true");
                sAudioPlayer.resetPlayIndex();
            }
            sAudioPlayer.play();
        }
    }

    /**
     * Refills without stopping, clearing or resetting; with no audios after syncCache it does
     * nothing, not even set announcements.
     */
    private void reloadAudioIfNoChange() {
        if (sAudioPlayer != null) {
            DataManager.syncCache();
            if (DataManager.sDataCurrent.mAudios.size() > 0) {
                Log.d("TICK_DEBUG","setAudioDataList reloadAudioIfNoChange");
                for (int i = 0; i < DataManager.sDataCurrent.mAudios.size(); i++) {
                    Log.d("TICK_DEBUG","i:"+i);
                    if (DataManager.sDataCurrent.mAudios.get(i)!=null) {
                        if (DateTimeUtils.isInPlayPeriod(DataManager.sDataCurrent.mAudios
                            .get(i).getStartTime(), DataManager.sDataCurrent.mAudios.get(i)
                            .getEndTime(), "")) {
                            Log.d("TICK_DEBUG","start:"+DataManager.sDataCurrent.mAudios.get(i).getStartTime());
                            sAudioPlayer.setAudioDataList(DataManager.sDataCurrent.mAudios.get(i));
                        }

                    }
                }
                sAudioPlayer.setAnnouncementList(DataManager.sDataCurrent.mAnnouncements);

                RalnovikDebug.LogD("CheckPlay","reloadAudioIfNoChange");
                sAudioPlayer.play();
            }
        }
    }


    private void reconnectFaye() {
        // A task that is pending or running blocks a new one, so repeated disconnects queue at
        // most one retry.
        if (mASyncFayeConnect == null || mASyncFayeConnect.getStatus() == AsyncTask.Status.FINISHED) {
            mASyncFayeConnect = new AsyncFayeConnect();
            mASyncFayeConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Waits five seconds off the main thread, then reconnects on the main thread only if still
     * disconnected, the socket exists and the online mode activity is set; otherwise this task
     * schedules nothing further.
     */
    class AsyncFayeConnect extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            if ((mSocketManager != null) && (RalnovikUtils.sOnlineModeActivity != null)) {
                if (!mIsFayeConnected) {
                    mSocketManager.connectToServer(null);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An interrupted sleep is logged and the reconnect check runs early.
                Thread.sleep(5 * SECOND);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Registered in onStartCommand; maps each action to a player call or a sync.
     */
    public class AudioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RalnovikDebug.LogD(TAG, "onReceive : " + intent.getAction());
            // A switch on a null String throws, so a missing action returns first.
            if (intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "action_resume":
                    if (sAudioPlayer != null) sAudioPlayer.resume();
                    break;
                case "action_pause":
                    if (sAudioPlayer != null) {
                        // The pause is passed on only while something plays.
                        if (sAudioPlayer.isPlay()) sAudioPlayer.pauseByUser();
                    }
                    break;
                case "action_play":
                    if (sAudioPlayer != null) {
                        RalnovikDebug.LogD("CheckPlay","ACTION_PLAY");
                        sAudioPlayer.resetPlayIndex();
                        sAudioPlayer.play();
                    }
                    break;
                case "action_refresh":
                    // Only logged; nothing is reloaded for this action.
                    RalnovikDebug.LogD("CheckPlay","ACTION_REFRESH");
                    break;
                case "action_sync":
                    // Zeroing the timestamp makes the sync gate pass; minute 0 is also even.
                    mSyncTimeStamp = 0;
                    syncToServer(0);
                    break;
                case "android.intent.action.TIME_TICK":
                    // TIME_TICK arrives once a minute; the minute comparison keeps a repeated tick
                    // for the same minute from syncing twice. E.g. a tick at 10:07 stores 7 and
                    // calls syncToServer(7), an odd minute.
                    final Calendar c = Calendar.getInstance();
                    int min = c.get(Calendar.MINUTE);
                    if (mLastMinute != min) {
                        mLastMinute = min;
                        // Download progress totals restart each minute from the media manager's
                        // current maximum.
                        DownloadProgressManager.resetSize();
                        DownloadProgressManager.addDownloadMaxSize(MediaManager.getInstance()
                            .getCurrentMaxDownloadSize());
                        syncToServer(mLastMinute);
                    }

                    break;
                case "action_resource_downloadcomplete":
                    if (sAudioPlayer != null) {
                        // After a resource finishes downloading, playback restarts from a reset
                        // index only if nothing is playing.
                        if (!sAudioPlayer.isPlay()) {
                            RalnovikDebug.LogD("CheckPlay", "ACTION_PLAY");
                            sAudioPlayer.resetPlayIndex();
                            sAudioPlayer.play();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called at start, on action_sync and on each new minute; does nothing until both context and
     * player exist. Alarms and announcements are handled on every call, the observation check only
     * when the gate passes.
     */
    private void syncToServer(int minute) {
        System.gc();
        if (mContext != null && sAudioPlayer != null) {
            Log.d("TICK_DEBUG","minute:" + minute);
            Log.d("ThreadDebug","syncToServer");
            checkPlaylistReload();
            sAudioPlayer.playAnnouncementIntermission();
			sAudioPlayer.playAnnouncementOnce();
            // Check the server on even minutes, on first sync, or when the last sync is over two minutes old
            if (((minute % 2) == 0) || mSyncTimeStamp == 0 ||
                (System.currentTimeMillis() - mSyncTimeStamp) > 2 * 60 * SECOND) {
                // Set only when zero, so it keeps the time of the first check. With that check at
                // 10:00:30, the tick for 10:01 is skipped, 10:02 passes as even, and 10:03 passes
                // because 150 seconds exceed 120; every later odd minute passes the same way.
                mSyncTimeStamp = (mSyncTimeStamp == 0 ? System.currentTimeMillis() : mSyncTimeStamp);
                // Each passing call starts a fresh observation task without cancelling the
                // previous one; the sync flag in its onPostExecute keeps overlapping results from
                // launching two sign-ups.
                mAsyncCheckObservations = new AsyncCheckObservations();
                mAsyncCheckObservations.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        System.gc();
    }

    /**
     * Acts on the first alarm whose hour and minute equal now. A non-zero day limits it to that
     * date; Calendar.MONTH is zero-based, hence the +1. E.g. 08:30 with day 0 reloads every day at
     * 08:30, while month 12 day 25 reloads only on 25 December. An alarm for another date is
     * passed over, so a later one at the same time can act. Returns true when one acted.
     */
    private boolean checkPlaylistReload() {
        boolean haveReload = false;
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        for (int i = 0; i < RalnovikUtils.ALARM.size(); i++) {
            Log.d("CheckPlay", "hour:" + RalnovikUtils.ALARM.valueAt(i).getHour() +", minute:" + RalnovikUtils.ALARM.valueAt(i).getMinute());

            // Alarms are checked on every syncToServer call, so a second call within the matching
            // minute, e.g. from action_sync, acts on the alarm again.
            if ((RalnovikUtils.ALARM.valueAt(i).getHour() == currentHour) && (RalnovikUtils.ALARM.valueAt(i).getMinute() == currentMinute)) {
                int month = calendar.get(Calendar.MONTH) + 1;
                if (RalnovikUtils.ALARM.valueAt(i).getDay() != 0) {
                    if(month == RalnovikUtils.ALARM.valueAt(i).getMonth() && calendar.get(Calendar.DATE) == RalnovikUtils.ALARM.valueAt(i).getDay()) {
                        Log.d("BroadDebug", "Broadcast reload");
                        Log.d("BroadDebug","RalnovikUtils.isSyncData()"+RalnovikUtils.isSyncData());
                        // A dated alarm discards both current and cached data and fetches the
                        // device anew with needReload false and needUpdate true, cancelling any
                        // pending sign-up first. Playback is left stopped here; the sign-up result
                        // refills the player.
                        sAudioPlayer.stop();
                        sAudioPlayer.emptyList();
                        DataManager.sDataCurrent.cleanData();
                        DataManager.sDataCache.cleanData();
                        if (mAsyncSignUp == null) {
                            mAsyncSignUp = new AsyncSignUpDevice();
                            mAsyncSignUp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false, true);
                        }
                        else {
                            if (!mAsyncSignUp.isCancelled()) {
                                Log.d("ThreadDebug","cancel");
                                mAsyncSignUp.cancel(true);
                            }
                            mAsyncSignUp = new AsyncSignUpDevice();
                            mAsyncSignUp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false, true);
                        }
                    } else {
                        continue;
                    }
                }
                else {
                    // A daily alarm keeps the data and only rebuilds the list from current data
                    // with the play index reset.
                    sAudioPlayer.stop();
                    sAudioPlayer.emptyList();
                    reloadAudio(true, true);
                }
                haveReload = true;
                break;
            }
        }
        return haveReload;
    }
}
