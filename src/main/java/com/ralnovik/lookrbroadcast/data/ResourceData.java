/*
 * Holds one resource's id, name, three string fields, a type, a file size and a completion flag.
 * Every constructor routes through init, which always starts the flag at false. isCompleted then
 * sets the flag lazily once a file named after the id with an ".mp3" suffix exists under
 * RalnovikUtils.getDataPath().
 */
package com.ralnovik.lookrbroadcast.data;

import com.ralnovik.lookrbroadcast.RalnovikUtils;

import java.io.File;

public class ResourceData {
	
	private static final String EMPTY_STRING = "";
	private int mId;
	private String mOriginal;
	private String mThumb;
	private String mMedium;
	private String mType;
	private int mFileSize;
	private boolean mIsCompleted;
	private String mName;

	public ResourceData() {
		// The defaults are -1 for the id and the file size, and empty strings for the text fields.
		init(-1, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, -1);
	}

    public ResourceData(int id) {
        init(id, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, -1);
    }
	
	public ResourceData(int resourceId, String name, String original, String thumb, String medium, String format, 
			int fileSize) {
        init(resourceId, name, original, thumb, medium, format, fileSize);
	}

    /**
     * Shared by all three constructors, so any new field should be set here to keep them
     * consistent.
     */
    private void init(int resourceId, String name, String original, String thumb, String medium, String format,
                        int fileSize) {
        mId = resourceId;
        mOriginal = original;
        mThumb = thumb;
        mMedium = medium;
        mType = format;
        mFileSize = fileSize;
        mIsCompleted = false;
        mName = name;
    }

    public void setType(String type) {
        mType = type;
    }
	
	public int getFileSize() {
		return mFileSize;
	}

	/**
	 * Passing false only clears the cached flag; isCompleted sets it back to true if the file is
	 * still on disk.
	 */
	public void setComplete(boolean isCompleted) {
		mIsCompleted = isCompleted;
	}
	
	public boolean isCompleted() {
		// Once true, the result is cached and the file system is no longer checked. For id 42 the
		// path checked is getDataPath() + "42.mp3", with no separator added, so the data path must
		// already end with one.
		if (!mIsCompleted) {
			// check the file
			File p = new File(RalnovikUtils.getDataPath() + mId + ".mp3");
			if (p.exists()) {
				mIsCompleted = true;
			}
		}
		return mIsCompleted;
	}

    public void setName(String title) {
        mName = title;
    }

    public String getName() {
        return mName;
    }
}
