/*
 * Carries one HTTP reply's body and status code, which stay "" and -1 until a response arrives.
 */
package com.ralnovik.lookrbroadcast.net;

public class RestData {
	
	private String mContent;
	private int mStatusCode;
	
	public RestData() {
		mContent = "";
		mStatusCode = -1;
	}
	
	public void setStatusCode(int code) {
		mStatusCode = code;
	}
	
	public void setContent(String content) {
		mContent = content;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	public String getContent() {
		return mContent;
	}

}
