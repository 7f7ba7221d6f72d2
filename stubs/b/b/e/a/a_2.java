package b.b.e.a;

/**
 * Part of the IjkPlayerView stand-in: one range of the video, under the name the player screen
 * uses. It is made from the bounds as chosen and as the positions the player plays them at
 * (moved out of ranges already deleted); it keeps the latter, in ms of the source file, which is
 * what a range cut, played or deleted is.
 */
public class a_2 {
    private final int start;
    private final int end;

    public a_2(int selStart, int selEnd, int playPosStart, int playPosEnd) {
        this.start = playPosStart;
        this.end = playPosEnd;
    }

    /**
     * The start, in ms of the source file.
     */
    public int b() {
        return start;
    }

    /**
     * The end, in ms of the source file.
     */
    public int a() {
        return end;
    }
}
