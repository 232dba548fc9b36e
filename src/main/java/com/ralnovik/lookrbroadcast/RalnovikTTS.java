/*
 * Holds one lazily created SpeechSynthesizer from the iFlytek SDK, set up for the local engine
 * with voice resources read from the app's assets, and speaks text through it. getInstance records
 * the latest Context in a static field that getResourcePath reads while the constructor configures
 * the engine. deinit destroys the synthesizer and clears the instance, so the next getInstance
 * builds a new one. Speech callbacks go to the listener given to setSynthesizerListener, and the
 * TTS key is kept in a static field.
 */
package com.ralnovik.lookrbroadcast;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;
import com.ralnovik.lookrbroadcast.net.RestManager;

import org.apache.http.util.TextUtils;

public class RalnovikTTS {

	/**
	 * Used both as voice_name and in the voice asset file name, and read only by setParam during
	 * construction, so changing it later has no effect on the existing synthesizer.
	 */
	public String mVoicerLocal = "xiaoyan";

	private SpeechSynthesizer mTts;

	private static Context mContext;

	private static SynthesizerListener sTtsListener;

	private static RalnovikTTS mRalnovikTTS;

	private static String mTTSKey = "";
	
	private static final String TTS_ID = "YOUR_IFLYTEK_APP_ID";

	private RalnovikTTS(Context context) {
		// SpeechUtility is created with the string "appid=<TTS_ID>,engine_mode=msc" before the
		// synthesizer.
		SpeechUtility.createUtility(context, new StringBuffer()
				.append("appid=").append(TTS_ID).append(",")
				.append("engine_mode=msc").toString());
		
		// 使用SpeechSynthesizer 进行语音合成。
		mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);

		setParam();
	}

	public static RalnovikTTS getInstance(Context context) {
		// mContext is assigned before construction because getResourcePath, called from setParam
		// in the constructor, reads it.
		mContext = context;
		if (mRalnovikTTS == null) {
			mRalnovikTTS = new RalnovikTTS(context);
		}
		return mRalnovikTTS;
	}

	public void deinit() {
		if (mRalnovikTTS != null) {
			mRalnovikTTS = null;
			mTts.destroy();
			mTts = null;
		}
	}

	/**
	 * 初始化监听。
	 */
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
		}
	};

	public void setSynthesizerListener(SynthesizerListener listener) {
		sTtsListener = listener;
	}

	/**
	 * 合成回调监听。
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
			// 合成进度

		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// 播放进度
		}

		@Override
		public void onCompleted(SpeechError error) {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	public int play(String content) {
		int code = -1;
		// Returns -1 for null or empty text or after deinit has cleared mTts; otherwise returns
		// the code from startSpeaking.
		if (!TextUtils.isEmpty(content) && mTts != null) {
			code = mTts.startSpeaking(content, sTtsListener);
		}
		return code;
	}

	/**
	 * 参数设置
	 */
	private void setParam() {
		// 清空参数
		mTts.setParameter("params", null);
		// 使用本地合成引擎
		mTts.setParameter("engine_type", "local");
		// 设置合成发音人资源路径
		mTts.setParameter("tts_res_path", getResourcePath());
		// 设置合成发音人
		mTts.setParameter("voice_name", mVoicerLocal);
		// 设置合成语速
		mTts.setParameter("speed", "40");
		// 设置合成音调
		mTts.setParameter("pitch", "50");
		// 设置合成音量
		mTts.setParameter("volume", "100");
		// 设置播放器音频流类型
		mTts.setParameter("stream_type", "3");
		// 设置播放合成音频打断音乐播放
		mTts.setParameter("request_audio_focus", "true");

		// 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
		mTts.setParameter("audio_format", "wav");
		mTts.setParameter("tts_audio_path",
				Environment.getExternalStorageDirectory() + "/msc/tts.wav");
	}

	public static void setTTSKey(String key) {
		// A null or empty key leaves the previous key in place.
		if (!TextUtils.isEmpty(key)) {
			mTTSKey = key;
		}
	}

	public static String getTTSKey() {
		return mTTSKey;
	}

	public static String getSHAKey(Context context) {
		return RestManager.getTTSSHA(RalnovikUtils.getSignatureUid(context));
	}

	// 获取发音人资源路径
	private String getResourcePath() {
		// With voice "xiaoyan" this joins the generated asset paths for tts/common.jet and
		// tts/xiaoyan.jet with ";", common resource first.
		StringBuffer tempBuffer = new StringBuffer();
		// 合成通用资源
		tempBuffer.append(ResourceUtil.generateResourcePath(mContext,
				ResourceUtil.RESOURCE_TYPE.assets, "tts/common.jet"));
		tempBuffer.append(";");
		// 发音人资源
		tempBuffer.append(ResourceUtil.generateResourcePath(mContext,
				ResourceUtil.RESOURCE_TYPE.assets, "tts/" + mVoicerLocal + ".jet"));
		return tempBuffer.toString();
	}
}
