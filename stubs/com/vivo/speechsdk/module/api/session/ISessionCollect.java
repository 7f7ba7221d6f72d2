package com.vivo.speechsdk.module.api.session;

import android.os.Bundle;
import android.os.Looper;

/**
 * Stand-in for the vivo speech SDK's session collector (vendor SDK, not served by any registry): receives the numbered events
 * of each synthesis session and reports the session's end to its listener.
 */
public interface ISessionCollect {
    void init(Bundle params, Looper looper);

    void event(int event, int arg1, int arg2, Object data);

    void setSessionListener(SessionListener listener);

    void release();
}
