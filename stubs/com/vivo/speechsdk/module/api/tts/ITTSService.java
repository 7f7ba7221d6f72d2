package com.vivo.speechsdk.module.api.tts;

import android.os.Bundle;

/**
 * Stand-in for the vivo speech SDK's TTS service (vendor SDK, not served by any registry): synthesizes one request at a time.
 */
public interface ITTSService {
    int init(Bundle params);

    void connect();

    /** Synthesizes params' key_text; returns 0 when accepted, the audio then comes to listener. */
    int start(Bundle params, TTSServiceListener listener);

    void stop();

    void destroy();

    String getSupportSpeakers();

    void uploadText(String text, long requestId);
}
