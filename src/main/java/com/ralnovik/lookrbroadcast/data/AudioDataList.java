/*
 * A playlist of AudioData with a start time, an end time and a play mode (NORMAL by default, or
 * RANDOM). Its static helpers draw a random item and compare two playlists field by field.
 */
package com.ralnovik.lookrbroadcast.data;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudioDataList {
	private List<AudioData> mAudios = new ArrayList<AudioData>();
	private String mStartTime = "";
	private String mEndTime = "";
	public static final String RANDOM = "random";
	public static final String NORMAL = "normal";
	private String mPlayMode = NORMAL;
	
	public void addAudioData(AudioData data){
		mAudios.add(data);
	}
	
	/**
	 * Returns the live list, so changes made by callers change this playlist.
	 */
	public List<AudioData> getAudioDataList(){
		return mAudios;
	}
	
	public void cleanAudioDatas(){
		mAudios.clear();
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
	
	/**
	 * An empty or null mode is ignored and the previous mode kept.
	 */
	public void setPlayMode(String playMode){
		if(!TextUtils.isEmpty(playMode))
			mPlayMode = playMode;
	}
	
	public String getPlayMode(){
		return mPlayMode;
	}
	
	/**
	 * Removes the drawn item from the caller's list, so repeated calls return each item once and
	 * then null. Example: with 3 items, nextInt(3) picks index 0, 1 or 2, and 2 items remain.
	 */
	public static AudioData getRandomData(List<AudioData> audios){
		if(audios != null && audios.size() > 0){
			Random r=new Random();
			int randomIndex = r.nextInt(audios.size());
			Log.d("RandomTest", "randomIndex: " + randomIndex);
			Log.d("RandomTest", "audios.size(): " + audios.size());
			return audios.remove(randomIndex);
		}else{
			return null;
		}
	}
	
	/**
	 * Equal only when start, end, mode and size match and every item has the same value and type
	 * at the same index, so a reordered list counts as different. A null on either side gives
	 * false.
	 */
	public static boolean isEqual(AudioDataList list1, AudioDataList list2){
		if(list1 != null && list2 != null){
			if(list1.getStartTime().equals(list2.getStartTime()) && list1.getEndTime().equals(list2.getEndTime())
					&& list1.getPlayMode().equals(list2.getPlayMode()) && 
					list1.getAudioDataList().size() == list2.getAudioDataList().size()){
				for(int i = 0; i < list1.getAudioDataList().size(); i ++){
					if(!list1.getAudioDataList().get(i).getValue().equals(list2.getAudioDataList().get(i).getValue())){
						return false;
					}
					if(!list1.getAudioDataList().get(i).getAudioType().equals(list2.getAudioDataList().get(i).getAudioType())){
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
}
