/*
 * Holds one announcement's settings: its audio items, an awake type, start and end strings, an
 * interrupt time in seconds and a delay value. It also records when it last played.
 */
package com.ralnovik.lookrbroadcast.data;

import java.util.List;

public class Announcement {
	private List<AudioData> mAudios;
	/**
	 * Meant to hold one of the TYPE_ constants below; the setter doesn't check the value.
	 */
	private String mAwakeType = "";
	private String mStartTime = "";
	private String mEndTime = "";
	/**
	 * Milliseconds since the epoch, as set by updatePlayTime; 0 means it has never played.
	 */
	private long mLastPlayTime = 0;
	private int mInterruptSec = 0;
	/**
	 * Defaults to 1.
	 */
	private int mDelayValue = 1;
	//awake type
	public static final String TYPE_MUSIC_ENDS = "music_ends";
	public static final String TYPE_INTERMISSION = "intermission";
	public static final String TYPE_ONCE = "once";
	public void setAudios(List<AudioData> audios){
		mAudios = audios;
	}
	
	public void setAwakeType(String type){
		mAwakeType = type;
	}
	
	public List<AudioData> getAudioData(){
		return mAudios;
	}
	public String getAwakeType(){
		return mAwakeType;
	}
	
	public void setStartTime(String value){
		mStartTime = value;
	}

	public void setEndTime(String value){
		mEndTime = value;
	}
	
	public String getStartTime(){
		return mStartTime;
	}

	public String getEndTime(){
		return mEndTime;
	}
	
	public void updatePlayTime(){
		mLastPlayTime = System.currentTimeMillis();
	}
	
	public long getLastPlayTime(){
		return mLastPlayTime;
	}
	
	public void setInterruptSec(int interruptSec){
		mInterruptSec = interruptSec;
	}
	
	public int getInterruptSec(){
		return mInterruptSec;
	}
	
	public void setDelayValue(int value){
		mDelayValue = value;
	}
	
	public int getDelayValue(){
		return mDelayValue;
	}
}
