/*
 * Plays a short beep from a raw resource through one lazily built MediaPlayer that stays prepared
 * between plays. The player is built on construction, built again by playBeep if it is missing,
 * rebuilt after a playback error, and released by close.
 */
package com.elvator.rmbread;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.Closeable;
import java.io.IOException;

final class BeepManager implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, Closeable {

	private MediaPlayer mediaPlayer;
	private final Activity activity;

	BeepManager(Activity activity) {
		this.activity = activity;
		this.mediaPlayer = null;
		ensurePlayer();
	}

	private MediaPlayer createPlayer(Context activity) {
		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			AssetFileDescriptor file = activity.getResources()
					.openRawResourceFd(R.raw.beep);
			try {
				player.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
			} finally {
				file.close();
			}
			player.setVolume(0.05f, 0.05f);
			player.prepare();
			return player;
		} catch (IOException ioe) {
			// On a resource or prepare failure the half-built player is released and null is
			// returned, so playBeep stays silent and tries again on its next call.
			player.release();
			return null;
		}
	}

	synchronized void ensurePlayer() {
		if (mediaPlayer == null)
			mediaPlayer = createPlayer(activity);
	}

	synchronized void playBeep() {
		ensurePlayer();
		if (mediaPlayer == null)
			return;
		mediaPlayer.start();
	}

	@Override
	public synchronized void close() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		mp.release();
		mediaPlayer = null;
		ensurePlayer();
		// Returning true marks the error as handled, so the completion listener is not called for
		// it.
		return true;
	}
}
