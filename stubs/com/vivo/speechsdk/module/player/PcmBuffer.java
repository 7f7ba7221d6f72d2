package com.vivo.speechsdk.module.player;

import com.vivo.speechsdk.module.api.player.AudioHelper;
import com.vivo.speechsdk.module.api.player.IBuffer;
import com.vivo.speechsdk.module.api.tts.AudioInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vivo speech SDK's play buffer (vendor SDK, not served by any registry): the PCM
 * of one utterance as it is synthesized, read by PcmPlayer. Each write notes the text positions of
 * the frame that AudioHelper holds, so the player can tell what it is saying.
 */
public class PcmBuffer implements IBuffer {
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final List<int[]> positions = new ArrayList<>();
    private boolean ended;

    @Override
    public synchronized int getSize() {
        return data.size();
    }

    @Override
    public synchronized void write(byte[] frame, int length, boolean last) {
        AudioInfo info = AudioHelper.getAudioInfo();
        if (info != null) {
            positions.add(new int[] {data.size(), info.mBeginPos, info.mEndPos});
        }
        data.write(frame, 0, length);
        ended |= last;
    }

    /** Copies up to length bytes from offset; returns how many there were. */
    synchronized int read(int offset, byte[] out, int length) {
        int count = Math.max(0, Math.min(length, data.size() - offset));
        System.arraycopy(data.toByteArray(), offset, out, 0, count);
        return count;
    }

    synchronized boolean isEnded() {
        return ended;
    }

    /** The begin and end text positions of the audio at offset, or 0 and 0 when unknown. */
    synchronized int[] positionsAt(int offset) {
        int[] found = {0, 0};
        for (int[] entry : positions) {
            if (entry[0] <= offset) {
                found = new int[] {entry[1], entry[2]};
            }
        }
        return found;
    }
}
