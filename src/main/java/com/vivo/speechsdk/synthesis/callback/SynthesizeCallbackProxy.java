/*
 * Forwards each synthesis callback to the caller's listener by posting it onto one Handler. The
 * listener therefore runs on that handler's thread, in the order the callbacks were made. Every
 * public method wraps its listener call in a Call lambda and passes it to post. Which listener a
 * callback reaches is fixed when the callback is made, not when it runs.
 */
package com.vivo.speechsdk.synthesis.callback;

import android.os.Bundle;
import android.os.Handler;

import com.vivo.speechsdk.api.SpeechError;
import com.vivo.speechsdk.tts.api.ISynthesizeProListener;

/**
 * Hands the synthesizer's callbacks to the caller's listener on the callback handler, so that the
 * caller hears them on one thread and in the order they were made. Each callback goes to the
 * listener set when it was made; without one it is dropped.
 */
public class SynthesizeCallbackProxy {
    private final Handler handler;
    /**
     * Volatile, so a listener set on one thread is seen by callbacks made on another.
     */
    private volatile ISynthesizeProListener listener;

    /**
     * One listener method with its arguments already bound, so post can run any of them the same
     * way.
     */
    private interface Call {
        void to(ISynthesizeProListener listener);
    }

    public SynthesizeCallbackProxy(Handler handler) {
        this.handler = handler;
    }

    public void setListener(ISynthesizeProListener listener) {
        this.listener = listener;
    }

    private void post(Call call) {
        // Read once into a local so the posted task keeps this listener even if setListener
        // replaces or clears it before the task runs. With no listener set, nothing is posted and
        // the callback is lost.
        ISynthesizeProListener target = listener;
        if (target != null) {
            handler.post(() -> call.to(target));
        }
    }

    public void onSpeakBegin(int requestId) {
        post(l -> l.onSpeakBegin(requestId));
    }

    public void onBufferProgress(int percent, int beginPos, int endPos, byte[] audio, int requestId) {
        post(l -> l.onBufferProgress(percent, beginPos, endPos, audio, requestId));
    }

    public void onPlayProgress(int percent, int beginPos, int endPos, int requestId) {
        post(l -> l.onPlayProgress(percent, beginPos, endPos, requestId));
    }

    public void onSpeakPaused(int requestId) {
        post(l -> l.onSpeakPaused(requestId));
    }

    public void onSpeakResumed(int requestId) {
        post(l -> l.onSpeakResumed(requestId));
    }

    public void onPlayCompleted(int requestId) {
        post(l -> l.onPlayCompleted(requestId));
    }

    public void onEvent(int event, Bundle bundle, int requestId) {
        post(l -> l.onEvent(event, bundle, requestId));
    }

    public void onError(SpeechError error, int requestId) {
        post(l -> l.onError(error, requestId));
    }

    public void onEnd(int requestId) {
        post(l -> l.onEnd(requestId));
    }
}
