package com.vivo.speechsdk.module.api.coder;

import android.os.Bundle;

/**
 * Stand-in for the vivo speech SDK's audio decoder (vendor SDK, not served by any registry): turns the frames a TTS service
 * sends into 16-bit PCM. init returns 0 on success.
 */
public interface IDecoder {
    int init(Bundle params);

    byte[] decode(byte[] frame, int length);

    /** mode tells the frame's place in the stream (first, middle, last) or 5 for mixed voice. */
    byte[] decode(byte[] frame, int length, int mode);

    void release();
}
