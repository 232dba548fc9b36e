/*
 * Keeps two static DataHolders: sDataCache for incoming content and sDataCurrent for the content
 * in use. syncCache promotes the cache into the current set and saves its version and device name
 * to preferences. needReload decides when another promotion is due. The raw JSON is also saved in
 * preferences as an offline copy, which is read back as a JSONObject.
 */
package com.ralnovik.lookrbroadcast.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovik.lookrbroadcast.RalnovikUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	public static DataHolder sDataCache = new DataHolder();
	public static DataHolder sDataCurrent = new DataHolder();
	/**
	 * Lists and strings are shared by reference, so the two holders point at the same playlists
	 * and announcements until the cache's cleanData replaces them with new lists.
	 */
	public static void syncCache(){
		Log.d("TICK_DEBUG", "syncCache");
		sDataCurrent.mBlockSize = sDataCache.mBlockSize;
		sDataCurrent.mDeviceName = sDataCache.mDeviceName;
		sDataCurrent.mDownloadedData = sDataCache.mDownloadedData;
		sDataCurrent.mDownloadedPath = sDataCache.mDownloadedPath;
		// A copy, as the cache's cleanData empties its own.
		sDataCurrent.mResources = sDataCache.mResources.clone();
		sDataCurrent.mAudios= sDataCache.mAudios;
		sDataCurrent.mAnnouncements = sDataCache.mAnnouncements;
		sDataCurrent.mPackageName = sDataCache.mPackageName;
		sDataCurrent.mActivityName = sDataCache.mActivityName;
		sDataCurrent.mUrl = sDataCache.mUrl;
		sDataCurrent.mPlayEndTime = sDataCache.mPlayEndTime;
		sDataCurrent.sJsonData = sDataCache.sJsonData;
		sDataCurrent.setVersion(sDataCache.getVersion());
		// With no context available, the copy still happens but nothing is saved.
		if(RalnovikUtils.getContext() != null){
			SharedPreferences sharedPrefs = RalnovikUtils.getContext().getSharedPreferences("go.ralnovik.cc", Context.MODE_PRIVATE);
			// The key is spelled "VERION" as stored; readers must use the same spelling.
			sharedPrefs.edit().putInt("VERION", sDataCurrent.getVersion()).commit();
			sharedPrefs.edit().putString("DEVICE_NAME", sDataCurrent.mDeviceName).commit();
		}
	}
	
	/**
	 * True when the versions differ, or when they match and a set play end time has passed.
	 * Example: mPlayEndTime 1000 with the time now at 2000 gives true; mPlayEndTime 0 always gives
	 * false.
	 */
	public static boolean needReload(){
		if(sDataCurrent.getVersion() == sDataCache.getVersion()){
			long currentTime = System.currentTimeMillis();
			if(sDataCurrent.mPlayEndTime > 0 && sDataCurrent.mPlayEndTime < currentTime){
				return true;
			}else{
				return false; 
			}
		}else{
			return true;
		}
	}
	
	public static int getCurrentJSONVersion(){
		return sDataCurrent.getVersion();
	}
	
	/**
	 * Returns null when nothing is stored or the stored text isn't valid JSON.
	 */
	public static JSONObject getOfflineCache(Context mContext){
		JSONObject object = null;
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("go.ralnovik.cc", Context.MODE_PRIVATE);
		String json = sharedPrefs.getString("JSON_CACHE", "");
		try {
			if(!TextUtils.isEmpty(json))
				object = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Returns commit's result, so false means the write didn't reach storage.
	 */
	public static boolean resetOfflineCache(String json, Context mContext){
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("go.ralnovik.cc", Context.MODE_PRIVATE);
		return sharedPrefs.edit().putString("JSON_CACHE", json).commit();
	}
	public static boolean checkPreloadContentExist(int version){
		return false;
	}
}
