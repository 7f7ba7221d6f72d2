package com.vivo.speechsdk.module.api.session;

import android.os.Bundle;

/**
 * Stand-in for the vivo speech SDK's session listener (vendor SDK, not served by any registry).
 */
public interface SessionListener {
    /** error describes the session's error, or is null when it ended well. */
    void onSessionFinished(Bundle error);
}
