/*
 * Stand-in for the iFlytek TTS engine, which no registry serves. It makes no sound: a text
 * "speaks" for MILLIS_PER_CHAR per character, and its listener hears begin and then completion
 * on the main thread, always after startSpeaking has returned.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final long MILLIS_PER_CHAR = 80;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<String, String>();

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        mParams.put(key, value);
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        Log.i("SpeechSynthesizer", "speak [" + mParams.get("voice_name") + "]: " + text);
        mHandler.removeCallbacksAndMessages(null);
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSpeakBegin();
                }
            });
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleted(null);
                }
            }, text.length() * MILLIS_PER_CHAR);
        }
        return 0;
    }

    /** Stops speaking: a pending completion is dropped. */
    public boolean destroy() {
        mHandler.removeCallbacksAndMessages(null);
        return true;
    }
}
