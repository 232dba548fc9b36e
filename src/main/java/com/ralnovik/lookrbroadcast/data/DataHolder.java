/*
 * Holds one set of loaded content: its version, block size, device name and launch target. It also
 * keeps downloaded items and paths, resources keyed by int, playlists, announcements, a duration
 * in minutes and a play end time. DataManager keeps two instances and copies one into the other.
 */
package com.ralnovik.lookrbroadcast.data;

import android.util.SparseArray;

import java.util.ArrayList;

public class DataHolder {
	public String sJsonData = "";
	//version begin
	private int mCurrentVersion = 0;
	public int mBlockSize = 3;
	public String mDeviceName = "";
	public String mPackageName = "";
	public String mActivityName = "";
	public String mUrl = "";
	public ArrayList<String> mDownloadedData = new ArrayList<String>();
	public ArrayList<String> mDownloadedPath = new ArrayList<String>();
	/**
	 * Cleared in place by cleanData, so any other holder sharing this object needs its own copy.
	 */
	public SparseArray<ResourceData> mResources = new SparseArray<ResourceData>();
	public SparseArray<ResourceData> mIncompletedResources = new SparseArray<ResourceData>();
	public ArrayList<AudioDataList> mAudios = new ArrayList<AudioDataList>();
	public ArrayList<Announcement> mAnnouncements = new ArrayList<Announcement>();
	//The default value is 1 day (24 * 60)
	public int mDuration = 1 * 24 * 60;
	/**
	 * Milliseconds since the epoch; 0 means no end time, which DataManager.needReload treats as
	 * never expired.
	 */
	public long mPlayEndTime = 0;
	//version end
	
	public void cleanData(){
		// New lists are made rather than cleared, so a holder that received the old list
		// references keeps their contents.
		mDownloadedData = new ArrayList<String>();
		mDownloadedPath = new ArrayList<String>();
		mResources.clear();
		mResources = new SparseArray<ResourceData>();
		mIncompletedResources = new SparseArray<ResourceData>();
		mAudios = new ArrayList<AudioDataList>();
		mAnnouncements = new ArrayList<Announcement>();
		mDeviceName = "";
		// Back to 1440 minutes. mCurrentVersion and mBlockSize keep their values.
		mDuration = 1 * 24 * 60;
		mPackageName = "";
		mActivityName = "";
		mUrl = "";
		sJsonData = "";
		mPlayEndTime = 0;
	}
	
	public void setVersion(int version){
		mCurrentVersion = version;
	}
	
	public int getVersion(){
		return mCurrentVersion;
	}
	
	public void setDuration(int duration){
		mDuration = duration;
	}
	
	public int getDuration(){
		return mDuration;
	}
}
