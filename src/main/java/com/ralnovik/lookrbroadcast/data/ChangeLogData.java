/*
 * Holds one change-log entry: its version, description and creation date.
 */
package com.ralnovik.lookrbroadcast.data;

public class ChangeLogData {
	private String mVersion = "";
	private String mDescription = "";
	private String mCreatedDate = "";
	
	public void setVersion(String version){
		mVersion = version;
	}
	
	public String getVersion(){
		return mVersion;
	}

	public void setDescription(String description){
		mDescription = description;
	}
	
	public String getDescription(){
		return mDescription;
	}
	
	public void setCreatedDate(String date){
		mCreatedDate = date;
	}
}
