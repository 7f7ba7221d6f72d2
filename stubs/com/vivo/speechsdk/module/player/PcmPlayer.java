package com.vivo.speechsdk.module.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vivo.speechsdk.module.api.player.AudioPlayerListener;
import com.vivo.speechsdk.module.api.player.IAudioPlayer;
import com.vivo.speechsdk.module.api.player.IBuffer;

/**
 * Stand-in for the vivo speech SDK's audio player (vendor SDK, not served by any registry): plays
 * a PcmBuffer through an AudioTrack at key_sample_rate, in real time, one TICK_MS slice at a time
 * on its looper, while the buffer is still being filled. It starts when the first audio is there
 * and stops once the last frame has played.
 */
public class PcmPlayer implements IAudioPlayer {
    private static final int TICK_MS = 40;

    private final Handler handler;
    private final int sampleRate;
    private float speed = 1f;
    private AudioTrack track;
    private PcmBuffer buffer;
    private AudioPlayerListener listener;
    private int played;
    private boolean started;
    private boolean paused;
    private boolean done;

    private final Runnable tick = this::tick;

    public PcmPlayer(Bundle params, Looper looper) {
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.sampleRate = params.getInt("key_sample_rate", 16000);
    }

    @Override
    public void play(IBuffer buffer, AudioPlayerListener listener) {
        this.buffer = (PcmBuffer) buffer;
        this.listener = listener;
        int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, sampleRate / 5), AudioTrack.MODE_STREAM);
        applySpeed();
        track.play();
        handler.post(tick);
    }

    private void tick() {
        if (done || paused) {
            return;
        }
        byte[] slice = new byte[(int) (sampleRate * speed * TICK_MS / 1000) * 2];
        int count = buffer.read(played, slice, slice.length);
        if (count > 0) {
            if (!started) {
                started = true;
                listener.onStart();
            }
            track.write(slice, 0, count);
            played += count;
            int[] positions = buffer.positionsAt(played - 1);
            listener.playProgress(played * 100 / buffer.getSize(), positions[0], positions[1], played / (sampleRate * 2 / 1000));
        } else if (buffer.isEnded()) {
            done = true;
            track.release();
            listener.onStopped();
            return;
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private void applySpeed() {
        if (track != null) {
            track.setPlaybackRate((int) (sampleRate * speed));
        }
    }

    @Override
    public void pause() {
        if (track != null && !done && !paused) {
            paused = true;
            track.pause();
            listener.onPause();
        }
    }

    @Override
    public void resume() {
        if (track != null && !done && paused) {
            paused = false;
            track.play();
            listener.onResume();
            handler.post(tick);
        }
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        applySpeed();
    }

    @Override
    public boolean isPlaying() {
        return track != null && !done && !paused;
    }

    @Override
    public void release() {
        handler.removeCallbacks(tick);
        if (track != null && !done) {
            track.release();
        }
        done = true;
    }
}
