/*
 * Builds audio file paths and display names for numeric resource ids, and deletes files by path.
 * In NET mode paths use the download data directory; otherwise they use the local data directory.
 * Both take the form id + ".mp3", so id 12 gives a path ending in "12.mp3".
 */
package com.ralnovik.lookrbroadcast.data;

import com.ralnovik.lookrbroadcast.RalnovikUtils;

import java.io.File;

public class MediaUtil {
	public static final String MP4 = ".mp4";
	public static final String MP3 = ".mp3";
	
	public static String getAudioPathById(int id) {
		String audioPath = "";
		if (RalnovikUtils.CURRENT_MODE == RalnovikUtils.MODE.NET) {
			audioPath = RalnovikUtils.getDataPath() + id + MP3;
		} else {
			audioPath = RalnovikUtils.getLocalDataPath() + id + MP3;
		}
		return audioPath;
	}
	
	/**
	 * Returns "" when the id is not cached or the lookup throws.
	 */
	public static String getAudioNameById(int id) {
		String audioName = "";
		try {
			ResourceData resourceData = DataManager.sDataCache.mResources.get(id);
			if (resourceData != null) {
				audioName = resourceData.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audioName;
	}
	
	/**
	 * The result of File.delete is ignored, so a missing file raises no error.
	 */
	public static void deleteResource(String resourceFileName) {
		File file = new File(resourceFileName);
		file.delete();
	}
}
