/*
 * Turns the audio frames of one task into a percent of its text that never goes down.
 * updateProgress must be fed every frame in order, because percent and playing carry over from
 * call to call.
 */
package com.vivo.speechsdk.synthesis;

import android.os.Bundle;

import com.vivo.speechsdk.module.api.tts.AudioInfo;

/**
 * How far the synthesized audio of one task has reached into its text, from the text positions
 * each frame speaks. Engines that give no percent of their own get it here.
 */
public class SynthesisProgress {
    private final int textLength;
    private int percent;
    private boolean playing;

    public SynthesisProgress(Bundle params, String text) {
        textLength = text == null ? 0 : text.length();
    }

    /** Stores the percent in the frame, for the listener's buffer progress, and returns it. */
    public int updateProgress(AudioInfo info) {
        boolean last = info.mStatus == 2 || info.mStatus == 3;
        // Integer percent of the text this frame reaches, capped at 100 and 0 for empty text. With
        // 200 characters and mEndPos 50, 50*100/200 gives 25.
        int reached = textLength > 0 ? Math.min(info.mEndPos * 100 / textLength, 100) : 0;
        // A final frame (status 2 or 3) forces 100. Otherwise the value is the largest of the
        // computed percent, the engine's own percent and any earlier frame's.
        percent = last ? 100 : Math.max(percent, Math.max(reached, info.mProgress));
        playing = !last;
        info.mProgress = percent;
        return percent;
    }

    /** True from the first frame until the last one: the synthesis is under way. */
    public boolean isPlaying() {
        return playing;
    }
}
