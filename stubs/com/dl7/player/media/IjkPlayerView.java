package com.dl7.player.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Stand-in for the dl7 IjkPlayerView video player (ijkplayer underneath: native code, not
 * served), with the members the player screen calls on its modified copy. It is a FrameLayout
 * over android.media.MediaPlayer: the picture in a SurfaceView inside the video box, which takes
 * the screen's gestures, the title on top and a seek bar that follows the position below. A
 * source plays as soon as it is ready, from the skip position when one is set. Positions are ms
 * of the source file. The ranges in delecteds are left out while playing, and getCurPosition(int)
 * tells where a position falls in what is left.
 */
public class IjkPlayerView extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "IjkPlayerView";
    /**
     * What onInfo reports once a source is ready and playing.
     */
    private static final int STATE_PREPARED = 333;
    /**
     * How often the seek bar follows and playback jumps over deleted ranges.
     */
    private static final int TICK_MS = 200;
    /**
     * One step of onProgressSlide.
     */
    private static final int SLIDE_STEP_MS = 1000;

    public List<VideoSegment> delecteds = new ArrayList<>();

    private final FrameLayout mFlVideoBox;
    private final SeekBar mPlayerSeek;
    private final TextView titleView;
    /**
     * Listeners are handed this object, whose body is empty; the library hands them its own
     * ijkplayer instance.
     */
    private final IMediaPlayer player = new IMediaPlayer() {
    };
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surface;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnInfoListener infoListener;

    private String[] sources = new String[5];
    private String path;
    private boolean prepared;
    private boolean resumePlaying;
    private int skipPosition = -1;
    private int volume = 100;
    private float speed = 1f;
    /**
     * Where a horizontal drag would seek to, -1 outside one; the start values of a drag, -1 before
     * its first step.
     */
    private long targetPosition = -1;
    private int slideStart = -1;
    private int volumeStart = -1;
    private float brightnessStart = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                return;
            }
            int pos = getCurPosition();
            int playPos = getPlayPos(pos);
            if (playPos != pos) {
                mediaPlayer.seekTo(playPos);
            }
            if (targetPosition < 0) {
                mPlayerSeek.setProgress(playPos);
            }
            postDelayed(this, TICK_MS);
        }
    };

    public IjkPlayerView(Context context) {
        this(context, null);
    }

    public IjkPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mFlVideoBox = new FrameLayout(context);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        mFlVideoBox.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(mFlVideoBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Shown only: disabled, it leaves its touches to the video box's gestures.
        mPlayerSeek = new SeekBar(context);
        mPlayerSeek.setEnabled(false);
        addView(mPlayerSeek, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public IjkPlayerView init() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mediaPlayer.setOnCompletionListener(mp -> {
            removeCallbacks(tick);
            if (completionListener != null) {
                completionListener.onCompletion(player);
            }
        });
        return this;
    }

    public IjkPlayerView setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    /**
     * Where the next source that opens starts playing; -1 is its start.
     */
    public IjkPlayerView setSkipTip(int position) {
        // Here the next source simply starts at the position; the library's player shows a tip
        // that the user taps to jump there.
        skipPosition = position;
        return this;
    }

    /**
     * The source in each quality: smooth, medium, high, super, blu-ray.
     */
    public IjkPlayerView setVideoSource(String smooth, String medium, String high, String superHigh, String bluRay) {
        sources = new String[]{smooth, medium, high, superHigh, bluRay};
        return this;
    }

    public IjkPlayerView setMediaQuality(int quality) {
        open(sources[quality]);
        return this;
    }

    public void switchVideoPath(String videoPath) {
        open(videoPath);
    }

    /**
     * Opens the current source again.
     */
    public void reload() {
        open(path);
    }

    /**
     * A path, or a uri such as content://… or http://….
     */
    private void open(String source) {
        path = source;
        prepared = false;
        removeCallbacks(tick);
        mediaPlayer.reset();
        try {
            if (source.contains("://")) {
                mediaPlayer.setDataSource(getContext(), Uri.parse(source));
            } else {
                mediaPlayer.setDataSource(source);
            }
            if (surface != null) {
                mediaPlayer.setDisplay(surface);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot open " + source, e);
        }
    }

    private void onPrepared() {
        prepared = true;
        mPlayerSeek.setMax(mediaPlayer.getDuration());
        setPlayVolume(volume);
        setSpeed(speed);
        // The skip position belongs to the source it was set for.
        if (skipPosition > 0 && skipPosition < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(skipPosition);
        }
        skipPosition = -1;
        start();
        if (infoListener != null) {
            infoListener.onInfo(player, STATE_PREPARED, 0);
        }
    }

    private void start() {
        mediaPlayer.start();
        removeCallbacks(tick);
        post(tick);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void _togglePlayStatus() {
        if (isPlaying()) {
            mediaPlayer.pause();
        } else if (prepared) {
            start();
        }
    }

    /**
     * Before the source is ready, the position is where it starts.
     */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            mPlayerSeek.setProgress(position);
        } else {
            skipPosition = position;
        }
    }

    public int getCurPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Positions and length count the deleted ranges too: they are those of the source file.
     */
    public int getCurPositionWithDelecteds() {
        return getCurPosition();
    }

    public int getDurationWithDelecteds() {
        return getDuration();
    }

    public boolean hasEditOps() {
        return !delecteds.isEmpty();
    }

    private List<VideoSegment> deletedByStart() {
        List<VideoSegment> ranges = new ArrayList<>(delecteds);
        ranges.sort(Comparator.comparingInt(VideoSegment::getStart));
        return ranges;
    }

    /**
     * Where position (of the source file) falls in the video once the deleted ranges are left out.
     */
    public int getCurPosition(int position) {
        int cut = 0;
        int counted = 0;
        for (VideoSegment range : deletedByStart()) {
            int from = Math.max(range.getStart(), counted);
            int to = Math.min(range.getEnd(), position);
            if (to > from) {
                cut += to - from;
            }
            counted = Math.max(counted, range.getEnd());
        }
        return position - cut;
    }

    /**
     * position, moved past the deleted ranges it falls in: where playback goes on from it.
     */
    public int getPlayPos(int position) {
        for (VideoSegment range : deletedByStart()) {
            if (position >= range.getStart() && position < range.getEnd()) {
                position = range.getEnd();
            }
        }
        return position;
    }

    /**
     * Shows the position on the seek bar, e.g. after a range was deleted.
     */
    public void _setProgress() {
        mPlayerSeek.setProgress(getPlayPos(getCurPosition()));
    }

    public String getCurTime() {
        return formatTime(getCurPosition());
    }

    public String getEndTime() {
        return formatTime(getDuration());
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour on.
     */
    private static String formatTime(int ms) {
        int s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * A horizontal drag of steps seconds from where it began; _endGesture seeks there.
     */
    public void onProgressSlide(int steps) {
        if (slideStart < 0) {
            slideStart = getCurPosition();
        }
        targetPosition = Math.max(0, Math.min(getDuration(), slideStart + (long) steps * SLIDE_STEP_MS));
        mPlayerSeek.setProgress((int) targetPosition);
    }

    public long getmTargetPosition() {
        return targetPosition;
    }

    /**
     * The volume change of a vertical drag, from the volume it began at; returns the new volume.
     */
    public int onVolumeSilde(int delta) {
        if (volumeStart < 0) {
            volumeStart = volume;
        }
        setPlayVolume(volumeStart + delta);
        return volume;
    }

    public void _endGesture() {
        if (targetPosition >= 0) {
            seekTo((int) targetPosition);
        }
        targetPosition = -1;
        slideStart = -1;
        volumeStart = -1;
        brightnessStart = -1;
    }

    /**
     * The player's own volume, 0 to 100.
     */
    public void setPlayVolume(int playVolume) {
        volume = Math.max(0, Math.min(100, playVolume));
        if (prepared) {
            mediaPlayer.setVolume(volume / 100f, volume / 100f);
        }
    }

    /**
     * The brightness change of a vertical drag, from the brightness it began at; returns the new
     * brightness in percent.
     */
    public int _onBrightnessSlide(float delta) {
        if (brightnessStart < 0) {
            brightnessStart = brightness();
        }
        return applyBrightness(brightnessStart + delta);
    }

    /**
     * Changes the window's brightness by delta (1 is full); returns it in percent.
     */
    public int setBrightness(float delta) {
        return applyBrightness(brightness() + delta);
    }

    private float brightness() {
        float value = ((Activity) getContext()).getWindow().getAttributes().screenBrightness;
        if (value < 0) {
            value = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }
        return value;
    }

    private int applyBrightness(float value) {
        Window window = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = Math.max(0.01f, Math.min(1f, value));
        window.setAttributes(params);
        return Math.round(params.screenBrightness * 100);
    }

    public void setSpeed(float playSpeed) {
        speed = playSpeed;
        if (prepared) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    /**
     * The frame at the position, read from the source; a blank frame of the view's size when it
     * can't be read.
     */
    public Bitmap getScreenshot() {
        // The frame is decoded again from the source file at the position, not taken from what the
        // screen shows as in the library's view.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            if (path.contains("://")) {
                retriever.setDataSource(getContext(), Uri.parse(path));
            } else {
                retriever.setDataSource(path);
            }
            frame = retriever.getFrameAtTime(getCurPosition() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (RuntimeException e) {
            Log.w(TAG, "no frame of " + path, e);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "release", e);
            }
        }
        return frame != null ? frame
                : Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
    }

    public FrameLayout getmFlVideoBox() {
        return mFlVideoBox;
    }

    public SeekBar getmPlayerSeek() {
        return mPlayerSeek;
    }

    /**
     * The screen turned: the video box fills the view again.
     */
    public void configurationChanged(Configuration newConfig) {
        requestLayout();
    }

    /**
     * Pauses while the screen is away, and plays on when it comes back if it was playing.
     */
    public void onPause() {
        resumePlaying = isPlaying();
        pause();
    }

    public void onResume() {
        if (resumePlaying) {
            resumePlaying = false;
            start();
        }
    }

    public void onDestroy() {
        removeCallbacks(tick);
        prepared = false;
        mediaPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The surface fills the video box whatever the video's shape, so the picture is drawn at the
     * box's size; the library's view keeps the video's aspect ratio.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
