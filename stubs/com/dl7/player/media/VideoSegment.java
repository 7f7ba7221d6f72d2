package com.dl7.player.media;

/**
 * Part of the IjkPlayerView stand-in: one range of the video, as the player screen uses it. It is
 * made from the bounds as chosen and as the positions the player plays them at (moved out of
 * ranges already deleted); it keeps the latter, in ms of the source file, which is what a range
 * cut, played or deleted is.
 */
public class VideoSegment {
    private final int start;
    private final int end;

    public VideoSegment(int selStart, int selEnd, int playPosStart, int playPosEnd) {
        this.start = playPosStart;
        this.end = playPosEnd;
    }

    /**
     * The start, in ms of the source file.
     */
    public int getStart() {
        return start;
    }

    /**
     * The end, in ms of the source file.
     */
    public int getEnd() {
        return end;
    }
}
