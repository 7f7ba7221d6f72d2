package com.vivo.speechsdk.asr.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.vivo.speechsdk.api.InitListener;
import com.vivo.speechsdk.api.SpeechError;

/**
 * Stand-in for the vivo speech SDK's cloud speech recogniser. There is no microphone or cloud
 * behind it: while it listens, the words said to the device are handed in with hear(), and come
 * back as the SDK would report them, one JSON result with a "text" field, then the end.
 */
public class ASREngine {
    private static ASREngine listening;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private IRecognizerListener listener;

    public static ASREngine createEngine() {
        return new ASREngine();
    }

    /**
     * Needs an app id and key, as the cloud service does.
     */
    public void init(Bundle parameter, InitListener initListener) {
        initialized = parameter.getString("key_appid") != null && parameter.getString("key_appkey") != null;
        if (initialized) {
            initListener.onSuccess();
        } else {
            initListener.onError(new SpeechError(20001, "缺少应用标识"));
        }
    }

    /**
     * Starts listening; returns 0, or a nonzero code when the engine is not initialised.
     */
    public int start(Bundle parameter, IRecognizerListener recognizerListener) {
        if (!initialized) {
            return 20002;
        }
        listener = recognizerListener;
        listening = this;
        handler.post(() -> {
            if (listener == recognizerListener) {
                recognizerListener.onRecordStart();
            }
        });
        return 0;
    }

    public boolean isListening() {
        return listener != null;
    }

    public void cancel() {
        listener = null;
        if (listening == this) {
            listening = null;
        }
    }

    /**
     * The user says text to the engine that is listening, if any; false when none listens.
     */
    public static boolean hear(String text) {
        ASREngine engine = listening;
        IRecognizerListener target = engine == null ? null : engine.listener;
        if (target == null) {
            return false;
        }
        engine.cancel();
        JSONObject result = new JSONObject();
        result.put("text", text);
        target.onSpeechStart();
        target.onResult(0, result.toJSONString());
        target.onSpeechEnd();
        target.onRecordEnd();
        target.onEnd();
        return true;
    }
}
