/*
 * Runs a Looper thread whose handler is a DecodeHandler created in run. getHandler blocks on a
 * one-count latch until that handler exists, so callers on other threads never receive it early.
 */
package com.elvator.rmbread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * 持有解码Handler并管理解码Handler的线程，在线程run的时候创建解码Handler
 *
 */
final class DecodeThread extends Thread {

	private final CaptureActivity activity;
	private Handler handler;
	private final CountDownLatch handlerInitLatch;

	DecodeThread(CaptureActivity activity, DecodeCallback callback) {
		this.activity = activity;
		handlerInitLatch = new CountDownLatch(1);
	}

	Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity);
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
