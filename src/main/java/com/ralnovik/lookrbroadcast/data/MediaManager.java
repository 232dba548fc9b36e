/*
 * Singleton that downloads audio resources into the data directory on AsyncTask threads and checks
 * each file against the size recorded in DataManager.sDataCache.mResources. Each download goes to
 * a ".tmp" file, resumes with an HTTP Range header, retries on IOException, and is copied to its
 * final name when the stream ends. When every cached resource is marked complete, the shared
 * callback is told to play or reload, and "action_resource_downloadcomplete" is broadcast. Paths
 * recorded in mDownloadedPath are kept by the delete task, which removes every other file in the
 * data directory.
 */
package com.ralnovik.lookrbroadcast.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.ralnovik.lookrbroadcast.DownloadProgressManager;
import com.ralnovik.lookrbroadcast.RalnovikUtils;
import com.ralnovik.lookrbroadcast.PlayComponentCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class MediaManager {
	private static final String TEMP = ".tmp";
	private static final String TAG = "MediaManager";
	/**
	 * Both timeouts are in milliseconds.
	 */
	private final int TIMEOUT_CONNECTION = 60000;// 超时时间
	private final int TIMEOUT_SOCKET = 60000;// 超时时间
	/**
	 * Number of attempts saveAudio gets, counting the first.
	 */
	private static final int RETRY = 3;
	private static final int BUFFER_SIZE = 1024 * 8;
    private static final int THREAD_POOL=2;

    private int mResourceCount =0;
	private PlayComponentCallback mCallback;
	private static MediaManager sMediaManager;
	/**
	 * Resource id mapped to expected file size for downloads in flight. An entry is added before
	 * the task starts and removed when AsyncDownloadAudio finishes, which blocks duplicate starts.
	 */
	private HashMap<String, Integer> mDownloadingResources = new HashMap<String, Integer>();

	private MediaManager() {
	}

	/**
	 * Copies the values before summing; two downloads of 1000 and 2500 give 3500.
	 */
	public long getCurrentMaxDownloadSize() {
		long result = 0;
		Integer[] array =mDownloadingResources.values().toArray(new Integer[0]);
		for (Integer f : array) {
			result += f;
		}
		return result;
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public synchronized static MediaManager getInstance() {
		if (sMediaManager == null) {
			sMediaManager = new MediaManager();
		}
		return sMediaManager;
	}

    public synchronized void setResourceCount(int resoucrCount){
        if (resoucrCount!=mResourceCount){
            mResourceCount=resoucrCount;
        }
    }
    public synchronized int getResourceCount(){
        return mResourceCount;
    }

	public void deleteFiles() {
		deleteFiles(null);
	}

	/**
	 * Sets mCallback unconditionally, so deleteFiles() clears any earlier callback. The callback
	 * is set before the task runs so onPostExecute can start playback.
	 */
	public void deleteFiles(PlayComponentCallback playCallback) {
		mCallback = playCallback;
		new AsyncDeleteFile().execute();
	}

	/**
	 * Unlike AsyncDeleteFile, this removes every file in the audio path and keeps nothing.
	 */
	public void deleteAudioFiles() {
		new AsyncDeleteAudioFile().execute();
	}

	/**
	 * A null callback marks a background download and leaves mCallback unchanged. An id already in
	 * mDownloadingResources is not started again.
	 */
	public void downloadAudio(Context context, String resID, String url, int fileSize, PlayComponentCallback playCallback) {
		if (null != playCallback) {
			mCallback = playCallback;
		}
		boolean backgroundDownload = (null == playCallback);
		if (!mDownloadingResources.containsKey(resID)) {
			AsyncDownloadAudio asyncDownloadAudio = new AsyncDownloadAudio(context);
			try {
				// only numeric resource ids are downloaded
				Integer.parseInt(resID);
				// Recorded before execute so a second call for the same id sees it in flight.
				mDownloadingResources.put(resID, fileSize);
				asyncDownloadAudio.execute(context, resID, url, backgroundDownload);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Added in every case, including non-numeric ids, so AsyncDeleteFile spares this path.
		DataManager.sDataCache.mDownloadedPath.add(RalnovikUtils.getDataPath() + resID + MediaUtil.MP3);
	}

	/**
	 * Starts without checking mDownloadingResources. The task finishes with isReload true and no
	 * context, so completion calls reload() and sends no broadcast.
	 */
	public void reloadAudio(Context context, String resID, String url, PlayComponentCallback playCallback) {
		if (null != playCallback) {
			mCallback = playCallback;
		}
		new AsyncReloadAudio().execute(context, resID, url, false);
		// Saved under the same name as downloadAudio's files.
		DataManager.sDataCache.mDownloadedPath.add(RalnovikUtils.getDataPath() + resID + MediaUtil.MP3);
	}

	/**
	 * Runs from onPostExecute. An empty or non-numeric id gives retId 0, so no resource is marked,
	 * but the id is still added to mDownloadedData. Completion of all resources triggers
	 * onStartPlay or reload, and a broadcast when a context is given.
	 */
	private synchronized void downloadFinish(String downloadID, boolean isReload, Context context) {
		int retId = 0;
		if (downloadID.length() > 0) {
			try {
				retId = Integer.parseInt(downloadID);
			} catch (NumberFormatException e) {
				retId = 0;
			}
		}
		try {
			if (retId> 0 && null != DataManager.sDataCache.mResources.get(retId)) {
				DataManager.sDataCache.mResources.get(retId).setComplete(true);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
		DataManager.sDataCache.mDownloadedData.add(downloadID);
		Log.d("BackDebug", "downloadFinish:"+downloadID);
		if (isDownloadComplete()) {
			if (null != mCallback) {
				// start playing
				if (!isReload) {
					mCallback.onStartPlay();
				} else {
					mCallback.reload();
				}
			}
			if (context != null) {
			    Log.d("BackDebug", "Send ACTION_RESOURCE_DOWNLOADCOMPLETE");
                Intent i = new Intent();
                i.setAction("action_resource_downloadcomplete");
                context.sendBroadcast(i);
            }
		}
	}

	/**
	 * Works on a clone of mResources. An empty cache, null entries and entries whose check throws
	 * all count as done, so only an entry reporting incomplete makes this false.
	 */
	private boolean isDownloadComplete() {
		SparseArray<ResourceData> downloadResources = DataManager.sDataCache.mResources.clone();
		if (null != downloadResources && downloadResources.size()>0) {
			Log.d("BackDebug", "downloadResources.size() "+downloadResources.size());
			for (int i = 0; i < downloadResources.size(); i++) {
                try {
                    if (null != downloadResources.valueAt(i)) {
                        if (!downloadResources.valueAt(i).isCompleted()) {
                            Log.d("BackDebug", downloadResources.valueAt(i).getName() + " isDownloadComplete false");
                            return false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}
		Log.d("BackDebug", "isDownloadComplete true");
		return true;
	}

	/**
	 * Progress is shown only for ids present in mResources.
	 */
	private static boolean shouldShowProgress(int resourceId) {
		if (DataManager.sDataCache .mResources.indexOfKey(resourceId) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns resID when the file is present and matches the cached size, or "" after a mismatch
	 * deletes the file and records the resource in mIncompletedResources. A non-numeric resID
	 * leaves id at 0. With no cache entry for the id, no size check is made.
	 */
	private String downloadAudio(Context context, String resID, String url, boolean backgroundDownload) {
		int id = 0;
		if (resID.length() > 0) {
			try {
				id = Integer.parseInt(resID);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		File audio = new File(RalnovikUtils.getDataPath() + resID + MediaUtil.MP3);
		try {
			if (!audio.exists()) {
				if (shouldShowProgress(id)) {
					DownloadProgressManager.setIsVisiable(true);
				}
				// The returned size is that of the temp file, including any resumed part, and is 0
				// once retries run out.
				long size = saveAudio(context, id, url, RalnovikUtils.getDataPath(), resID + MediaUtil.MP3, RETRY, backgroundDownload);
				if (null != DataManager.sDataCache.mResources.get(id) && DataManager.sDataCache.mResources.get(id).getFileSize() != size) {
					// size mismatch: drop the file and mark the resource as incomplete
					resID = "";
					MediaUtil.deleteResource(audio.getAbsolutePath());
					DataManager.sDataCache.mIncompletedResources.put(id, DataManager.sDataCache.mResources.get(id));
				} else if (null != DataManager.sDataCache.mIncompletedResources.get(id) && DataManager.sDataCache.mIncompletedResources.indexOfKey(id) >= 0) {
					DataManager.sDataCache.mIncompletedResources.remove(id);
				}
			} else if (null != DataManager.sDataCache.mResources.get(id) && audio.length() != DataManager.sDataCache.mResources.get(id).getFileSize()) {
				resID = "";
				MediaUtil.deleteResource(audio.getAbsolutePath());
				DataManager.sDataCache.mIncompletedResources.put(id, DataManager.sDataCache.mResources.get(id));
			} else if (DataManager.sDataCache.mIncompletedResources.indexOfKey(id) >= 0) {
				DataManager.sDataCache.mIncompletedResources.remove(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resID;
	}

	/**
	 * Passes a null context to downloadFinish and never touches mDownloadingResources.
	 */
	class AsyncReloadAudio extends AsyncTask<Object, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			downloadFinish(result, true, null);
		}

		@Override
		protected String doInBackground(Object... params) {
			return downloadAudio((Context) params[0], (String) params[1], (String) params[2], (Boolean) params[3]);
		}

	}

	/**
	 * Holds the context weakly. If it is gone by onPostExecute, the id stays in
	 * mDownloadingResources and downloadFinish is not called.
	 */
	class AsyncDownloadAudio extends AsyncTask<Object, Void, String> {

		private WeakReference<Context> mWeakContext;
		/** The id this task downloads; the result is "" when the download failed. */
		private String mResID;

		public AsyncDownloadAudio(Context context) {
			mWeakContext = new WeakReference<Context>(context);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
            Log.d("PlayDebug", "AsyncDownloadAudio:"+result);
			if (mWeakContext != null && mWeakContext.get() != null) {
				mDownloadingResources.remove(mResID);
				downloadFinish(result, false, mWeakContext.get());
			}
		}

		@Override
		protected String doInBackground(Object... params) {
			// Saved here so onPostExecute can remove the in-flight entry.
			mResID = (String) params[1];
			if (mWeakContext != null && mWeakContext.get() != null) {
				return downloadAudio((Context) params[0], (String) params[1], (String) params[2], (Boolean) params[3]);
			}
			return "";
		}

	}

	class AsyncDeleteFile extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			File path = new File(RalnovikUtils.getDataPath());
			if (path.isDirectory()) {
				String[] children = path.list();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						// Matching is by exact string, so kept entries must be formed the same way
						// as path + "/" + name.
						if (!DataManager.sDataCache.mDownloadedPath.contains(path + "/" + children[i])) {
							File file = new File(path, children[i]);
							file.delete();
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// With no cached resources nothing will download, so playback starts right after
			// cleanup.
			if (DataManager.sDataCache.mResources.size() == 0 && null != mCallback) {
			    mCallback.onStartPlay();
			}
		}

	}

	class AsyncDeleteAudioFile extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			File path = new File(RalnovikUtils.getAudioPath());
			if (path.isDirectory()) {
				String[] children = path.list();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						File file = new File(path, children[i]);
						file.delete();
					}
				}
			}
			return null;
		}
	}

	/**
	 * Copies dir + resID + ".tmp" to tarDir + resID, then deletes the temp file only after a full
	 * copy and flush. With the same dir, "12.mp3.tmp" becomes "12.mp3". A missing temp file does
	 * nothing.
	 */
	private void copyTemp(String dir, String resID, String tarDir) {
		File file = new File(dir + resID + TEMP);
		FileInputStream fi = null;
		FileOutputStream fw = null;
		try {
			if (file.exists()) {
				File tar = new File(tarDir);
				if (!tar.exists()) {
					tar.mkdirs();
				}
				fi = new FileInputStream(dir + resID + TEMP);
				fw = new FileOutputStream(tarDir + resID);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = fi.read(buffer)) != -1) {
					fw.write(buffer, 0, len);
				}
				fw.flush();
				file.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fi) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != fw) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * errorNum is the number of attempts left. Each IOException recurses with one fewer, and 0
	 * returns 0, so RETRY 3 allows three tries. The temp file is appended to, and a 40000-byte
	 * temp file sends "bytes=40000-" so the server resumes there.
	 */
	private long saveAudio(Context context, int resourceId, String url, String filePath, String fileName, int errorNum, boolean backgroundDownload) {
        Log.d("VoicerDebug", "backgroundDownload:" + backgroundDownload + ",saveAudio:" + url);
		InputStream inStream = null;
		File file = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		if (errorNum <= 0) {
			return 0;
		}
		long size = 0;
		try {
			file = new File(filePath + fileName + TEMP);
			URL urlConnect = new URL(url);
			URLConnection con = urlConnect.openConnection();
			con.setReadTimeout(TIMEOUT_SOCKET);
			// resume a partial download from the temp file
			if (file.exists()) {
				con.setRequestProperty("Range", "bytes=" + (int) file.length() + "-");
			}
			con.setConnectTimeout(TIMEOUT_CONNECTION);
			inStream = con.getInputStream();
			bis = new BufferedInputStream(inStream, BUFFER_SIZE);
			fos = new FileOutputStream(file, true);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			while ((len = bis.read(buffer)) != -1) {
				// Progress grows by each chunk's byte count as it arrives.
				if (shouldShowProgress(resourceId)) {
					if (!DownloadProgressManager.isVisiable()) {
						DownloadProgressManager.setIsVisiable(true);
					}
					DownloadProgressManager.addDownloadCurrentSize(context, len);
				}
				fos.write(buffer, 0, len);
			}
			// Measured before copyTemp deletes the temp file.
			size = fos.getChannel().size();
			fos.flush();
			copyTemp(filePath, fileName, filePath);

		} catch (IOException e) {
			e.printStackTrace();
			size = saveAudio(context, resourceId, url, filePath, fileName, errorNum - 1, backgroundDownload);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return size;
	}

}
