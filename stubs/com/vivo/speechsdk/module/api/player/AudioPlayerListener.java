package com.vivo.speechsdk.module.api.player;

/**
 * Stand-in for the vivo speech SDK's player listener (vendor SDK, not served by any registry).
 */
public interface AudioPlayerListener {
    void onStart();

    void onPause();

    void onResume();

    /** Playback reached the end of the buffer's last frame. */
    void onStopped();

    void onError(int code, String message);

    /** bpos and epos are the text positions of the audio being played. */
    void playProgress(int percent, int bpos, int epos, int durationMs);
}
