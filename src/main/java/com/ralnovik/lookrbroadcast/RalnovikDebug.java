/*
 * Sends log messages to logcat. While RalnovikUtils.DEBUG is on and an Activity has been
 * registered with setView, it also shows them in a TextView and writes them to timestamp-named
 * text files under /Ralnovik/DebugLogs/ on external storage. writeToFile keeps one open writer and
 * a line counter in static fields and rolls to a new file once the counter reaches MAX_LINE.
 * flushLogs closes the current file early. loadDebug and restoreDebug read and save the DEBUG flag
 * in the "go.ralnovik.cc" preferences.
 */
package com.ralnovik.lookrbroadcast;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RalnovikDebug {

	private static Activity mActivity = null;
	private static TextView mTextView = null;
	private static BufferedWriter mBufferWriter = null;
	private static OutputStreamWriter mOutputStreamWriter = null;
	private static String mFileName = "";
	private static final String LOG_FOLDER = "/Ralnovik/DebugLogs/";
	private static final int MAX_LINE = 1999;
	private static int sIOTimes = 0;

	public static void LogD(String tag, final String content) {
		Log.d(tag, content);
		if (RalnovikUtils.DEBUG && mActivity != null) {
			final String outputString = "TAG[" + tag + "] :  " + content + "---" + getTimeString();
			writeToFile(outputString);
			// The file write happens on the calling thread; only the TextView update is posted to
			// the UI thread, where views must be changed.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mTextView != null) {
						mTextView.setText(outputString);
						mTextView.invalidate();
					}
				}
			});
		}
	}
	
	public static synchronized void flushLogs() {
		if (mBufferWriter != null) {
			try {
				// Resetting the counter makes the next writeToFile open a fresh file instead of
				// writing to the closed writer.
				sIOTimes = 0;
				mBufferWriter.flush();
				mBufferWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
	}

	public static void setView(TextView textView, Activity activity) {
		mActivity = activity;
		mTextView = textView;
	}

	private static void clearView() {
		mTextView = null;
	}

	public static void loadDebug(Context context) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(
					"go.ralnovik.cc", Context.MODE_PRIVATE);
			if (pref != null) {
				RalnovikUtils.DEBUG = pref.getBoolean("ENABLE_DEBUG", false);
			}
		}
	}

	public static void restoreDebug(Context context) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(
					"go.ralnovik.cc", Context.MODE_PRIVATE);
			if (pref != null) {
				pref.edit().putBoolean("ENABLE_DEBUG", RalnovikUtils.DEBUG)
						.commit();
				// commit writes synchronously, and turning debug off also drops the TextView
				// reference.
				if (!RalnovikUtils.DEBUG) {
					clearView();
				}
			}
		}
	}

	private static boolean createDirIfNotExists(String path) {
		boolean ret = true;

		File file = new File(Environment.getExternalStorageDirectory(), path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e("TravellerLog :: ", "Problem creating Image folder");
				ret = false;
			}
		}
		return ret;
	}

	private static String getTimeString() {
		// Each call makes a new SimpleDateFormat because that class is not thread-safe; the
		// yyyyMMdd-HHmmss pattern makes file names sort by creation time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		return sdf.format(new Date());
	}

	private static String getFileName() {
		return getTimeString() + ".txt";
	}

	private static synchronized void writeToFile(String data) {
		if (mActivity == null) {
			return;
		}
		if (sIOTimes == 0) {
			try {
				createDirIfNotExists(LOG_FOLDER);
				mFileName = Environment.getExternalStorageDirectory()
						+ LOG_FOLDER + getFileName();
				File filepath = new File(mFileName);
				// createNewFile returns false when a file with this second's name already exists,
				// as after two rollovers within one second. The entry is then dropped and sIOTimes
				// stays 0, so the next call tries again.
				boolean isFileCreatSuccess = filepath.createNewFile();
				if (!isFileCreatSuccess) {
					return;
				}
				FileOutputStream fOut = new FileOutputStream(filepath, true);
				mOutputStreamWriter = new OutputStreamWriter(fOut);
				mBufferWriter = new BufferedWriter(mOutputStreamWriter);
				mBufferWriter.write(data);
				mBufferWriter.append("\r\n");
				mBufferWriter.flush();
				sIOTimes++;
			} catch (IOException e) {
				Log.e("Exception", "File write failed: " + e.toString());
			}
		} else if (sIOTimes < MAX_LINE) {
			if (mBufferWriter != null) {
				try {
					mBufferWriter.append(data);
					mBufferWriter.append("\r\n");
					mBufferWriter.flush();
					sIOTimes++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else {
			// Line limit reached: write the last line and close, next call starts a new file
			try {
				mBufferWriter.append(data);
				mBufferWriter.flush();
				mBufferWriter.close();
				sIOTimes = 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

}
