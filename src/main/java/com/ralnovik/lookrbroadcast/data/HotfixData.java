/*
 * Change-log record that also carries a download string, empty by default.
 */
package com.ralnovik.lookrbroadcast.data;

public class HotfixData extends ChangeLogData{

	private String mDownload = "";

	public String getDownload() {
		return mDownload;
	}

	public void setDownload(String download) {
		mDownload = download;
	}

}
