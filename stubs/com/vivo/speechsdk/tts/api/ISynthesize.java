package com.vivo.speechsdk.tts.api;

import android.os.Bundle;

/**
 * Stand-in for the vivo speech SDK's synthesizer interface (vendor SDK, not served by any registry).
 */
public interface ISynthesize {
    /** Returns 0 when the request is accepted; the rest comes to listener. */
    int speak(Bundle params, ISynthesizeProListener listener);

    void stop();

    void pause();

    void resume();

    boolean isSpeaking();

    void destroy();

    Bundle getSupportSpeakers();

    void uploadText(String text);
}
