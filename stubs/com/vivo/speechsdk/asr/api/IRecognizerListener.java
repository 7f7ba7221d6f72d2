package com.vivo.speechsdk.asr.api;

import android.os.Bundle;

import com.vivo.speechsdk.api.SpeechError;

/**
 * Stand-in for the vivo speech SDK's recognition callbacks.
 */
public interface IRecognizerListener {
    void onRecordStart();

    void onRecordEnd();

    void onSpeechStart();

    void onVolumeChanged(int volume, byte[] data);

    void onSpeechEnd();

    void onEvent(int event, Bundle data);

    void onResult(int type, String json);

    void onError(SpeechError error);

    void onEnd();
}
