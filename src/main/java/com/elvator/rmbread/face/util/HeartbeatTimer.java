/*
 * Repeats a location refresh every ten minutes on the main-thread Handler of a shared singleton.
 * start runs the task at once, and the task reschedules itself after each run until stop removes
 * it.
 */
package com.elvator.rmbread.face.util;

import android.os.Handler;

import com.elvator.rmbread.DMRMBApplication;

public class HeartbeatTimer {
    private static HeartbeatTimer instance;

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, and
     * refreshTask runs on that thread.
     */
    private Handler handler = new Handler();

    public static HeartbeatTimer getInstance() {
        if (instance == null) {
            instance = new HeartbeatTimer();
        }
        return instance;
    }

    public void stop() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Removing pending callbacks first keeps repeated start calls from running two chains at once.
     */
    public void start() {
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }


    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            DMRMBApplication.getInstance().restartLocation();

            // 10 * 60 * 1000 is 600,000 ms, so the next run is ten minutes after this one
            // finishes.
            handler.postDelayed(this, 10 * 60 * 1000);
        }
    };
}
