package com.vivo.speechsdk.tts.api;

import android.os.Bundle;

import com.vivo.speechsdk.api.SpeechError;

/**
 * Stand-in for the vivo speech SDK's synthesis listener (vendor SDK, not served by any registry). Each call names the request
 * it belongs to, and all of them come on the SDK's callback thread.
 */
public interface ISynthesizeProListener {
    void onSpeakBegin(int requestId);

    /** audio is the PCM just synthesized, percent how much of the text it has reached. */
    void onBufferProgress(int percent, int beginPos, int endPos, byte[] audio, int requestId);

    void onPlayProgress(int percent, int beginPos, int endPos, int requestId);

    void onSpeakPaused(int requestId);

    void onSpeakResumed(int requestId);

    void onPlayCompleted(int requestId);

    void onEvent(int event, Bundle bundle, int requestId);

    void onError(SpeechError error, int requestId);

    /** The last call of every request. */
    void onEnd(int requestId);
}
