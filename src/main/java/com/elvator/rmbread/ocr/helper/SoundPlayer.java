package com.elvator.rmbread.ocr.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.elvator.rmbread.DMRMBApplication;

/**
 * Process-wide SoundPool wrapper keyed by resource id, with up to 10 simultaneous streams on
 * stream type 3 (music).
 */
public class SoundPlayer {

    private static SoundPlayer instance;

    private final Context context;
    private final Handler handler;
    private final SoundPool soundPool;
    private final SparseIntArray loadedSounds;
    // Stream id of each sound's last play, by resource id: stop takes a stream, not a sample.
    private final SparseIntArray streams = new SparseIntArray();
    // Plays waiting for their sample to load, by sample id.
    private final SparseArray<Runnable> pendingPlays = new SparseArray<>();

    public SoundPlayer(Context context) {
        this.loadedSounds = new SparseIntArray();
        // The handler binds to the looper of the thread that constructs the instance, and
        // stopSound runs there.
        this.handler = new Handler(Looper.myLooper());
        this.context = context;
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    public synchronized static SoundPlayer getInstance() {
        if(instance == null){
            instance = new SoundPlayer(DMRMBApplication.getInstance());
        }
        return instance;
    }

    /**
     * resId 0 is ignored. Already loaded sounds play at once, and loop plays indefinitely (-1).
     */
    public void playSound(final int resId, float rate, final float volume, final boolean loop) {
        if (resId == 0) {
            return;
        }
        int soundId = this.loadedSounds.get(resId, 0);
        if (soundId != 0) {
            streams.put(resId, this.soundPool.play(soundId, volume, volume, 0, loop ? -1 : 0, rate));
            return;
        }
        // Not loaded yet: play once loading has finished. The pool has one listener for all the
        // sounds still loading, so each finds its own play, with its own settings.
        this.soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            Runnable play = pendingPlays.get(sampleId);
            pendingPlays.remove(sampleId);
            if(play != null && status == 0) {
                play.run();
            }
        });
        int load = this.soundPool.load(this.context, resId, 1);
        pendingPlays.put(load, () -> streams.put(resId, soundPool.play(load, volume, volume, 0, loop ? -1 : 0, rate)));
        // The sample id is recorded before loading completes, so later calls take the direct play
        // path.
        this.loadedSounds.put(resId, load);
    }

    public void playSound(int resId, boolean loop) {
        playSound(resId, 1.0f, 1.0f, loop);
    }

    public void playSound(int resId) {
        playSound(resId, false);
    }

    /**
     * Stops after a 100 ms delay. autoPause pauses every active stream in the pool, not only this
     * one.
     */
    public void stopSound(int resId) {
        final int streamId = this.streams.get(resId);
        if (streamId != 0) {
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    soundPool.autoPause();
                    soundPool.stop(streamId);
                }
            }, 100);
        }
    }
}
