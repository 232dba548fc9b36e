/*
 * Starts AudioService after a boot, a reboot or a package update, but only when a user is logged
 * in and the service is not already running. onReceive stores the Context and RestManager that
 * play(), servicePlay() and both AsyncTasks read, so those work only on an instance that has
 * received a broadcast. AsyncSignUpDevice picks a device JSON from the server or the offline
 * cache, then stores it and its access token. It hands that JSON to DataParser with this receiver
 * as callback, and onStartPlay then starts or resumes playback and reports the data version.
 */
package com.ralnovik.lookrbroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovik.lookrbroadcast.data.DataManager;
import com.ralnovik.lookrbroadcast.data.DataParser;
import com.ralnovik.lookrbroadcast.net.InternetDecetor;
import com.ralnovik.lookrbroadcast.net.RestData;
import com.ralnovik.lookrbroadcast.net.RestManager;

import org.json.JSONObject;

public class RalnovikBootReceiver extends BroadcastReceiver implements
		PlayComponentCallback {

	private RestManager mRestManager;
	private Context mContext;
	private static AsyncSignUpDevice mAsyncSignUp;

	private PlayComponentCallback mCallback;

	/**
	 * Runs play() and then reports the current JSON version to the server on a background thread,
	 * since updateFinish is a network call.
	 */
	@Override
	public synchronized void onStartPlay() {
		play();
		new AsyncUpdateFinish().execute();
	}

	public void play() {
		// The shared lock keeps this start-or-resume sequence from interleaving with other code
		// that synchronizes on RalnovikUtils.ASYNC_OBJECT; a null mContext means onReceive has not
		// run on this instance.
		synchronized (RalnovikUtils.ASYNC_OBJECT) {
			if (mContext == null) {
				return;
			}
			DataManager.syncCache();
			// A running service is told to play through the "action_play" broadcast instead of
			// being started again.
			if (!RalnovikUtils.isAudioServiceRunning(
					AudioService.class, mContext)) {
				Intent intent = new Intent(mContext,
						AudioService.class);
				mContext.startService(intent);
			} else {
				servicePlay();
			}
		}
	}

	public synchronized void servicePlay() {
		Intent intent = new Intent();
		intent.setAction("action_play");
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mCallback = this;
		mRestManager = RestManager.getInstance(mContext);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				|| Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) 
				|| "android.intent.action.REBOOT".equals(intent.getAction())
				) {
			Log.d("BootDebug", "Boot completed.");
			// The mode is set to NET before startService, so it is already in place when the
			// service starts.
			if (context != null && RalnovikUtils.isLogin(context)) { 
				if (!RalnovikUtils.isAudioServiceRunning(
						AudioService.class, context)) {
					Log.d("BootDebug", "Start Service");
					RalnovikUtils.CURRENT_MODE = RalnovikUtils.MODE.NET;
					Intent ralnovikIntent = new Intent(context,
							AudioService.class);
					context.startService(ralnovikIntent);
				}
			} 

		}
	}

	@Override
	public void reload() {

	}

	class AsyncUpdateFinish extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			mRestManager.updateFinish(String.valueOf(DataManager
					.getCurrentJSONVersion()));
			return null;
		}
	}

	class AsyncSignUpDevice extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... param) {
			if (mContext != null) {
				JSONObject ret = DataManager.getOfflineCache(mContext);
				try {
					boolean needCheckDeviceOnline = true;
					// needCheckDeviceOnline defaults to true and only the second argument changes
					// it, so execute(x, false) skips the server device lookup.
					if (param != null && param.length > 0) {
						if (param.length>1) {
							needCheckDeviceOnline = param[1];
						}
					}
					String timeStamp = String.valueOf(mRestManager.getTime(true));
					RalnovikUtils.mTimeStamp = timeStamp;
					// Offline, ret stays the cached JSON from getOfflineCache and is still parsed
					// below. Online, a missing access token means sign-up; otherwise ret becomes
					// the server's device, or a newly registered one when the server has none and
					// nothing is cached.
					if (InternetDecetor.isConnectingToInternet(mContext)) {
						if (TextUtils.isEmpty(RalnovikUtils.getAccessToken(mContext))) {
							ret = mRestManager.signUpDevice(mContext,
								"android", timeStamp);
						} else {
							if (needCheckDeviceOnline) {
								JSONObject device = mRestManager.getDevice();
								if (device != null) {
									ret = device;
								} else if (ret == null) {
									// No device online and nothing cached: register this device
									RestData data = mRestManager.registerDevice(mContext,
											"android", timeStamp, "");
									try {
										ret = new JSONObject(data.getContent());
										ret = ret.getJSONObject("device");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						if (ret != null) {
							DataManager.resetOfflineCache(ret.toString(), mContext);
						}
					}
					if (ret != null) {
						JSONObject finalObject = ret;
						// The token is read from the top level of ret, while the device may be
						// wrapped under "device", so parsing uses finalObject.
						if (ret.has("device")) {
							finalObject = ret.getJSONObject("device");
						}
						if (ret.has("access_token")) {
							RalnovikUtils.setAccessToken(mContext,
									ret.getString("access_token"));
						}
						if (InternetDecetor.isConnectingToInternet(mContext)) {
							if (RalnovikUtils.sNeedCheckActivie) {
								RalnovikUtils.sNeedCheckActivie = false; 
							}
						} 
						
						// The last parseData argument is true only when data sync is on and
						// needUpdate reports no update.
						if (RalnovikUtils.isSyncData()) {
							if (DataParser.needUpdate(finalObject)) {
								DataParser
										.parseData(mContext, finalObject, mCallback, false);
							} else {
								DataParser.parseData(mContext, finalObject, mCallback,
										true);
							}
						} else {
							DataParser.parseData(mContext, finalObject, mCallback,
									false);
						}
					}
					if (InternetDecetor.isConnectingToInternet(mContext)) {
						if (RalnovikUtils.sNeedCheckActivie) {
							RalnovikUtils.sNeedCheckActivie = false; 
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

}
