package com.vivo.speechsdk.module.session;

import android.os.Bundle;
import android.os.Looper;

import com.vivo.speechsdk.module.api.session.ISessionCollect;
import com.vivo.speechsdk.module.api.session.SessionListener;

/**
 * Stand-in for the vivo speech SDK's TTS session collector (vendor SDK, not served by any
 * registry). The SDK's statistics upload is not rebuilt: it keeps the session's error (events 16
 * and 20) and, at the session's end (event 10), reports it to the listener, null when there was
 * none. That report is made at once, on the synthesizer's looper, while the ended session's task
 * is still its current one.
 */
public class TtsSessionCollect implements ISessionCollect {
    private SessionListener listener;
    private Bundle error;

    @Override
    public void init(Bundle params, Looper looper) {
        error = null;
    }

    @Override
    public void event(int event, int arg1, int arg2, Object data) {
        if (event == 0) {
            error = null;
        } else if (event == 16 || event == 20) {
            error = new Bundle();
            error.putInt("key_error_code", arg1);
        } else if (event == 10) {
            Bundle finished = error;
            error = null;
            if (listener != null) {
                listener.onSessionFinished(finished);
            }
        }
    }

    @Override
    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        listener = null;
    }
}
