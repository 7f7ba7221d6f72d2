package com.vivo.speechsdk.module.api.session;

/**
 * Stand-in for the vivo speech SDK's session record (vendor SDK, not served by any registry): which request and voice.
 */
public class SessionInfo {
    public String mRequestId;
    public String mSpeaker;
}
