/*
 * Finishes the activity once five minutes pass without a restart, timing only while the device is
 * on battery. restartTask replaces any pending task with a new AsyncTask that sleeps and then
 * calls finish. onResume registers the battery receiver once and restarts the timer. The receiver
 * restarts the timer when unplugged and cancels it on power. onPause cancels it, and shutdown
 * cancels it and unregisters the receiver.
 */
package com.elvator.rmbread;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;

final class InactivityTimer {

    private final Activity activity;
    private final BroadcastReceiver batteryReceiver;
    private AsyncTask<Object, Object, Object> task;    
    private boolean registered;

    InactivityTimer(Activity activity) {
        this.activity = activity;
        batteryReceiver = new BatteryReceiver();
        registered = false;
        restartTask();
    }

    private synchronized void cancelTask() {
        if (task != null) {
            // cancel(true) interrupts the sleeping task, which then returns without finishing the
            // activity.
            task.cancel(true);
            task = null;
        }
    }

    synchronized void restartTask() {
        cancelTask();
        task = new InactivityTask();
        // From Honeycomb on, execute runs tasks one at a time, so the thread pool keeps this long
        // sleep from holding up other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }                
    }

    public synchronized void shutdown() {
        cancelTask();
        if (registered) {
            activity.unregisterReceiver(batteryReceiver);
            registered = false;
        }
    }

    public synchronized void onResume() {
        if (!registered) {
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            activity.registerReceiver(batteryReceiver, batteryFilter);
            registered = true;
        }
        restartTask(); 
    }

    void onPause() {
        cancelTask();
    }

    private final class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // 未接通电源时才计时
                boolean onBattery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0;
                if (onBattery) {
                    restartTask();
                } else {
                    cancelTask();
                }
            }
        }
    }

    private final class InactivityTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            try {
                // Five minutes, 300000 ms.
                Thread.sleep(5 * 60 * 1000L);
                activity.finish();
            } catch (InterruptedException e) {
                // continue without killing
            }
            return null;
        }
    }

}
