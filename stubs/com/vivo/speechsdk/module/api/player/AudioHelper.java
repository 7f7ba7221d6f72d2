package com.vivo.speechsdk.module.api.player;

import com.vivo.speechsdk.module.api.tts.AudioInfo;

/**
 * Stand-in for the vivo speech SDK's audio helper (vendor SDK, not served by any registry): holds the frame being written to a
 * play buffer, so that the buffer can tell the player which text positions its audio speaks.
 */
public final class AudioHelper {
    private static volatile AudioInfo current;

    private AudioHelper() {
    }

    public static void setAudioInfo(AudioInfo audioInfo) {
        current = audioInfo;
    }

    public static AudioInfo getAudioInfo() {
        return current;
    }

    public static void clear() {
        current = null;
    }
}
