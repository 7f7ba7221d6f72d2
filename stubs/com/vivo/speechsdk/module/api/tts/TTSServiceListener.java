package com.vivo.speechsdk.module.api.tts;

import android.os.Bundle;

/**
 * Stand-in for the vivo speech SDK's TTS service listener (vendor SDK, not served by any registry).
 */
public interface TTSServiceListener {
    void onAudioInfo(AudioInfo audioInfo);

    /** Events are numbered 10000 and up; 10007 ends the synthesis of a request. */
    void onEvent(int event, Bundle bundle);

    void onError(int code, String message);
}
