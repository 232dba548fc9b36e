/*
 * One audio item: a type (a resource or text) and a value string. Its static fields hold playback
 * state shared by the whole process: a list of names, a playing flag, the current index and the
 * current audio. Its string constants name playback actions and their keys.
 */
package com.ralnovik.lookrbroadcast.data;

import java.util.ArrayList;

public class AudioData {
	private String mType = "";
	private String mValue = "";
	public static final String TYPE_RESOURCE = "resource";
	public static final String TYPE_TEXT = "text";
	/**
	 * Static and shared by every user of the class, and not synchronized.
	 */
	public static ArrayList<String> sAudioList = new ArrayList<String>();
	public static boolean sIsAudioPlaying = false;
	/**
	 * Index of the current audio; 0 both before anything plays and for the first item.
	 */
	public static int sCurrentAudioIndex = 0;
	public static String sCurrentAudio = "";
	
	public static final String ACTION_REFRESH =  "action_refresh";
	public static final String ACTION_SYNC = "action_sync";
	public static final String ACTION_PLAY = "action_play";
	public static final String ACTION_PAUSE = "action_pause";
	public static final String ACTION_RESUME = "action_resume";
	public static final String ACTION_RESOURCE_DOWNLOADCOMPLETE = "action_resource_downloadcomplete";
	
	public static final String AUDIO_ACTION = "audio_action";
	public static final String AUDIO_INDEX = "audio_index";
	public static final String AUDIO_TITLE = "audio_title";
	public static final String AUDIO_PAUSE = "pause";
	public static final String AUDIO_PLAY = "play";
	
	public AudioData(String type, String value){
		mType = type;
		mValue = value;
	}
	
	public void setAudioType(String type){
		mType = type;
	}
	
	public void setValue(String value){
		mValue = value;
	}
	
	public String getAudioType(){
		return mType;
	}
	
	public String getValue(){
		return mValue;
	}
}
