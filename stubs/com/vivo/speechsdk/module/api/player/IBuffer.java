package com.vivo.speechsdk.module.api.player;

/**
 * Stand-in for the vivo speech SDK's play buffer (vendor SDK, not served by any registry): PCM written by the synthesis task
 * and read by the player.
 */
public interface IBuffer {
    /** Bytes written so far. */
    int getSize();

    /** last marks the final frame of the utterance. */
    void write(byte[] data, int length, boolean last);
}
