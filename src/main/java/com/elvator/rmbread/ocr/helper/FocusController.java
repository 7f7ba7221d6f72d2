/*
 * Compares each accelerometer reading with the one before. A summed change above MOVE_THRESHOLD
 * marks a move and restarts the steady timer; once readings stay close for STEADY_MS, the listener
 * gets one onTrigger. start and stop register and unregister with the sensor service, while lock
 * and unlock gate the trigger without stopping the readings. One instance is shared across the app
 * and keeps its state between start and stop.
 */
package com.elvator.rmbread.ocr.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Watches the accelerometer and tells its listener when the phone, having been moved, is held
 * steady: the moment to focus and look at what the camera now shows. While locked (a capture is
 * under way) a steady phone is not reported.
 */
public class FocusController implements SensorEventListener {
    public interface AutoTriggerListener {
        void onTrigger();
    }

    /**
     * A change of more than this (m/s², summed over the axes) between two readings is a move.
     */
    private static final float MOVE_THRESHOLD = 1.5f;
    /**
     * How long readings must stay within the threshold after a move before a trigger is sent.
     */
    private static final long STEADY_MS = 1000;

    /**
     * Built from the application context, so the shared instance doesn't hold on to an activity.
     */
    private static FocusController instance;

    private final SensorManager sensorManager;
    private AutoTriggerListener listener;
    private boolean locked;
    private boolean moved;
    /**
     * Null until the first reading after creation or reset, so that reading can't count as a move.
     */
    private float[] last;
    private long steadySince;

    private FocusController(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized FocusController getInstance(Context context) {
        if (instance == null) {
            instance = new FocusController(context);
        }
        return instance;
    }

    public void setListener(AutoTriggerListener listener) {
        this.listener = listener;
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Forgets the readings so far; the first steady moment after this is reported, as after a move.
     */
    public void reset() {
        last = null;
        moved = true;
        // The steady timer starts now, so the first trigger comes STEADY_MS after reset at the
        // earliest.
        steadySince = SystemClock.elapsedRealtime();
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is registered, and onTrigger never fires.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copied because the framework may reuse the event's array for later readings.
        float[] values = event.values.clone();
        long now = SystemClock.elapsedRealtime();
        // For example, last (0, 0, 9.8) and now (1, 0.2, 9.3) differ by 1 + 0.2 + 0.5 = 1.7, which
        // is above 1.5, so this is a move.
        if (last != null && Math.abs(values[0] - last[0]) + Math.abs(values[1] - last[1])
                + Math.abs(values[2] - last[2]) > MOVE_THRESHOLD) {
            moved = true;
            steadySince = now;
        } else if (moved && !locked && now - steadySince >= STEADY_MS && listener != null) {
            // moved is cleared so that one steady spell gives one trigger. While locked, moved
            // stays set, so the trigger comes with the first steady reading after unlock.
            moved = false;
            listener.onTrigger();
        }
        last = values;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
