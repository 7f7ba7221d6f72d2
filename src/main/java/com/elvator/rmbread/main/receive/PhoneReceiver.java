/*
 * Turns phone-state broadcasts into PhotoStateEvent posts on the RxBus: ringing maps to 0,
 * off-hook to 1 and idle to 2. Since post keys by the event's class, only subscribers registered
 * under PhotoStateEvent receive them.
 */
package com.elvator.rmbread.main.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.PhotoStateEvent;

public class PhoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context cxt, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored, and so is any state outside the three handled, so no event is
        // posted for them.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE); //EXTRA_STATE_OFFHOOK,IDLE,RINGING
            // Only logged; getStringExtra returns null when the extra is absent.
            String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            Log.d("PhoneReceiver", "state: " + state + ", incomingNumber: " + phoneNumber);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                RxBus.getInstance().post(new PhotoStateEvent(0));
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                RxBus.getInstance().post(new PhotoStateEvent(1));
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                RxBus.getInstance().post(new PhotoStateEvent(2));
            }
        }
    }

}
