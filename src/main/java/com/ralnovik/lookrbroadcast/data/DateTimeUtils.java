/*
 * Time-of-day helpers for playback scheduling that turn "HH:mm" strings into packed integers
 * (HHmm) or seconds since midnight. They decide whether the current clock time falls inside a play
 * window, including windows that wrap past midnight, and test whether a periodic announcement is
 * due in the current minute. A static tag list, shared by every caller until cleanAlarmTag empties
 * it, lets callers register each alarm only once.
 */
package com.ralnovik.lookrbroadcast.data;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DateTimeUtils {
	
	public static ArrayList<String> sAlarmTimeArray = new ArrayList<String>();

	protected static int getDay() {
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}
	
	static int parseTimeString(String time) {
		// "08:05" gives 805, so HHmm values compare as plain integers; alarm times are kept so.
		return Integer.parseInt(time.replace(":", ""));
	}
	
	private static ArrayList<String> sAlarmTagArray = new ArrayList<String>();

	/**
	 * Both strings must be "H:m" with numeric parts; a string with no colon throws
	 * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 */
	public static boolean isInPlayPeriod(String startTime, String endTime, String playMode) {
		String[] start = startTime.split(":");
		String[] end = endTime.split(":");
		int startHour = Integer.parseInt(start[0]);
		int startMinute = Integer.parseInt(start[1]);
		int endHour = Integer.parseInt(end[0]);
		int endMinute = Integer.parseInt(end[1]);
		Log.d("TICK_DEBUG","startHour:"+startHour+",startMinute:"+startMinute+",endHour:"+endHour+",endMinute:"+endMinute);
		return isInPlayPeriod(startHour, startMinute, endHour, endMinute, playMode);
	}
	
	/**
	 * Seconds since midnight, with the hour part done in long arithmetic, e.g. "08:05" gives
	 * 8*3600 + 5*60 = 29100. A null or empty string, or one with no colon, gives -1.
	 */
	static long getStartTime(String time) {
		if (!TextUtils.isEmpty(time)) {
			String[] split = time.split(":");
			if (split.length > 1) {
				return Integer.parseInt(split[0]) * 60l * 60l + Integer.parseInt(split[1]) * 60;
			}
		}
		return -1;
	}
	
	/**
	 * Empty mode with equal start and end means always playing, and "once" with equal times means
	 * only during that exact minute. Otherwise a start hour not after the end hour is a same-day
	 * window [start, end): 08:30–17:00 is true at 12:10 and false at 17:00. A later start hour
	 * wraps past midnight: 22:00–06:00 is true at 23:15 and at 05:59.
	 */
	private static boolean isInPlayPeriod(int startHour, int startMinute, int endHour, int endMinute, String playMode) {
		Calendar calendar = Calendar.getInstance();
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
		if (TextUtils.isEmpty(playMode) && startHour == endHour && startMinute == endMinute) {//循环
			return true;
		} else if (TextUtils.equals(playMode, "once") && startHour == endHour && startMinute == endMinute) {//单次
			if (currentHour == startHour && currentMinute == endMinute) {
				return true;
			}
		} else if (startHour <= endHour) {
			if ((currentHour == startHour && currentMinute >= startMinute) || (currentHour > startHour)) {
				if ((currentHour < endHour) || (currentHour == endHour && currentMinute < endMinute)) {
					return true;
				}
			}
		} else {
			if ((currentHour == startHour && currentMinute >= startMinute) || (currentHour > startHour)) {
				return true;
			} else if ((currentHour < endHour) || (currentHour == endHour && currentMinute < endMinute)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Formats the clock as "HH:mm" and packs it, so 14:07 gives 1407, comparable with
	 * parseTimeString values.
	 */
	public static int getCurrentTimeInt() {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return parseTimeString(format.format(Calendar.getInstance().getTime()));
	}
	
	/**
	 * Duplicates are ignored, so the list holds each tag at most once.
	 */
	static void setAlarmTag(String time) {
		if (!sAlarmTagArray.contains(time)) {
			sAlarmTagArray.add(time);
		}
	}
	
	/**
	 * Day 2 with times 800 and 1700 gives "2_800_1700"; isAlarmSetted matches on this exact
	 * string.
	 */
	static String getAlarmTag(int day, int startTime, int endTime) {
		return day + "_"+ startTime+"_" + endTime;
	}
	
	public static boolean isAlarmSetted(String time) {
		return sAlarmTagArray.contains(time);
	}
	
	public static void cleanAlarmTag() {
		sAlarmTagArray.clear();
	}
	
	// true when the current minute lies in [startTime, endTime) and is a whole number of periods after startTime
	static boolean isAnnouncementValid(long periodSec, String startTime, String endTime, String uid) {
		Log.d("AnnDebug", "periodSec:"+periodSec);
		// The periodSec guard also keeps the modulo below from dividing by zero.
		if (periodSec <= 0 || TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
			return false;
		}
		
		Calendar calendar = Calendar.getInstance();
		int currentH = calendar.get(Calendar.HOUR_OF_DAY);
		int currentM = calendar.get(Calendar.MINUTE);
		
		String[] start = startTime.split(":");
		String[] end = endTime.split(":");
		
		int startH = Integer.valueOf(start[0]);
		int startM = Integer.valueOf(start[1]);
		int endH = Integer.valueOf(end[0]);
		int endM = Integer.valueOf(end[1]);
		
		// Whole minutes only, so the current second is ignored and a due minute stays valid for
		// all 60 seconds of it.
		long currentSec = currentH*60*60 + currentM*60;
		long startSec = startH*60*60 + startM*60;
		long endSec = endH*60*60 + endM*60;
		if (currentSec >= startSec && currentSec < endSec) {
			Log.d("AnnDebug", "currentSec:"+currentSec);
			Log.d("AnnDebug", "startSec:"+startSec);
			// Start 09:00 with a period of 1800: at 09:30 the offset is 1800, so the result is
			// true; at 09:45 it is 900, so the result is false.
			if ((currentSec - startSec) % periodSec == 0) {
				return true;
			}
		}
		return false;
	}
}
