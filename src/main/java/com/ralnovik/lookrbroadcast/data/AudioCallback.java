package com.ralnovik.lookrbroadcast.data;

public interface AudioCallback {
	public void onPlay(String audioType, int index);
	public void onStop();
}
