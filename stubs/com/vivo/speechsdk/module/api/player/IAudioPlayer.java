package com.vivo.speechsdk.module.api.player;

/**
 * Stand-in for the vivo speech SDK's audio player (vendor SDK, not served by any registry).
 */
public interface IAudioPlayer {
    void play(IBuffer buffer, AudioPlayerListener listener);

    void pause();

    void resume();

    void setSpeed(float speed);

    boolean isPlaying();

    /** Stops playback at once; the listener hears nothing more. */
    void release();
}
