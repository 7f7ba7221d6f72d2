package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's player interface (native code, not served): only the two listeners the
 * app implements. com.dl7.player.media.IjkPlayerView, itself a stand-in, calls them.
 */
public interface IMediaPlayer {
    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnInfoListener {
        /**
         * ijkplayer's own IMediaPlayer names the onInfo what codes as MEDIA_INFO_ constants; this
         * stub defines none, so its callers compare bare numbers.
         */
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
