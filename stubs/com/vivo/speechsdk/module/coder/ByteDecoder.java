package com.vivo.speechsdk.module.coder;

import android.os.Bundle;

import com.vivo.speechsdk.module.api.coder.IDecoder;

/**
 * Stand-in for the vivo speech SDK's Opus decoder (vendor SDK, not served by any registry): it
 * decodes the frames the stand-in cloud TTS engines send, 8-bit samples, into 16-bit
 * little-endian PCM. Every frame decodes on its own, so the frame's place in the stream does not
 * matter.
 */
public class ByteDecoder implements IDecoder {

    @Override
    public int init(Bundle params) {
        return 0;
    }

    @Override
    public byte[] decode(byte[] frame, int length) {
        byte[] pcm = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            pcm[2 * i + 1] = frame[i];
        }
        return pcm;
    }

    @Override
    public byte[] decode(byte[] frame, int length, int mode) {
        return frame == null ? new byte[0] : decode(frame, length);
    }

    @Override
    public void release() {
    }
}
