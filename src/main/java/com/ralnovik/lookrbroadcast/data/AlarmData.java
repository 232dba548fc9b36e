/*
 * Holds a time of day, with an optional month and day.
 */
package com.ralnovik.lookrbroadcast.data;

public class AlarmData {
	private int mHour = 0;
	private int mMinute = 0;
	private int mDay = 0;
	private int mMonth = 0;
	
	public AlarmData(int month, int day, int hour, int minute){
		mMonth = month;
		mDay = day;
		mHour = hour;
		mMinute = minute;
	}
	
	/**
	 * Month and day stay 0 with this constructor.
	 */
	public AlarmData(int hour, int minute){
		mHour = hour;
		mMinute = minute;
	}
	
	public int getMonth(){
		return mMonth;
	}

	public int getDay(){
		return mDay;
	}

	public int getHour(){
		return mHour;
	}
	
	public int getMinute(){
		return mMinute;
	}
}
