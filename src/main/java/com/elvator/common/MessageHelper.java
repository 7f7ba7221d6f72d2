package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import lib.support.speech.SpeakService;
import service.remote.api.IRemoteService;

/**
 * Speaks through the speech app's service, which a screen binds and hands in with
 * setSpeakService. Without it nothing is spoken and a callback runs at once, so code that waits
 * for speech goes on; settings read as their defaults.
 */
public class MessageHelper {
    private static final String TAG = "MessageHelper";
    /**
     * The engine name the speech app knows ByteDance's voices by.
     */
    private static final String BYTEDANCE = "bytedance";

    private static final MessageHelper instance = new MessageHelper();

    private SpeakService speakService;
    private Context context;
    private int screenWidth;

    public static MessageHelper getInstance() {
        return instance;
    }

    /**
     * Hands in the bound speech service, or null once the connection is gone. The activity's
     * application context shows the texts of show().
     */
    public void setSpeakService(SpeakService service, Activity activity, ServiceConnection connection) {
        speakService = service;
        if (activity != null) {
            context = activity.getApplicationContext();
        }
    }

    public SpeakService getSpeakService() {
        return speakService;
    }

    /**
     * The speech service also answers for the licence, so it is the remote service.
     */
    public IRemoteService getService() {
        return speakService;
    }

    public void speak(String text) {
        post(0, null, null, null, text, 2, null);
    }

    /**
     * prefix and enPrefix choose the voices for Chinese and English and may be null.
     */
    public void speak(String prefix, String enPrefix, String text, int priority, SpeakCallback callback) {
        post(0, null, prefix, enPrefix, text, priority, callback);
    }

    public void speakThirdParty(String ttsName, String text, int priority, SpeakCallback callback) {
        post(0, ttsName, null, null, text, priority, callback);
    }

    public void speakByteDance(String prefix, String text, int priority, SpeakCallback callback) {
        post(0, BYTEDANCE, prefix, null, text, priority, callback);
    }

    public void speakInMode(int mode, String text, SpeakCallback callback) {
        post(mode, null, null, null, text, 2, callback);
    }

    public void speakUrgent(String text) {
        post(0, null, null, null, text, 2, null);
    }

    public void speakLater(String text) {
        post(0, null, null, null, text, 3, null);
    }

    public void speakImmediately(String text) {
        post(0, null, null, null, text, 1, null);
    }

    public void speakWarning(String text) {
        post(0, null, null, null, text, 1, null);
    }

    /**
     * Announces a screen as it comes up.
     */
    public void announce(String text) {
        post(0, null, null, null, text, 2, null);
    }

    private void post(int mode, String voice, String prefix, String enPrefix, String text, int priority,
                      SpeakCallback callback) {
        ResultReceiver receiver = callback == null ? null : new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                callback.onSpeakEvent(resultCode, resultData == null ? 0 : resultData.getInt("code"));
            }
        };
        SpeakService service = speakService;
        if (service != null) {
            try {
                service.speak(mode, voice, prefix, enPrefix, text, priority, receiver);
                return;
            } catch (RemoteException e) {
                Log.w(TAG, "speak failed", e);
            }
        }
        if (callback != null) {
            callback.onSpeakEvent(-1, 0);
        }
    }

    public void stop() {
        SpeakService service = speakService;
        if (service != null) {
            try {
                service.stop();
            } catch (RemoteException e) {
                Log.w(TAG, "stop failed", e);
            }
        }
    }

    public static void clearQueue() {
        SpeakService service = instance.speakService;
        if (service != null) {
            try {
                service.clearQueue();
            } catch (RemoteException e) {
                Log.w(TAG, "clearQueue failed", e);
            }
        }
    }

    /**
     * Shows text on the screen for sighted helpers.
     */
    public void show(String text) {
        if (context != null) {
            showToast(context, text);
        }
    }

    public void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A setting kept by the speech app, e.g. "dmaccount_info".
     */
    public String getString(String key, String defValue) {
        SpeakService service = speakService;
        if (service != null) {
            try {
                return service.getString(key, defValue);
            } catch (RemoteException e) {
                Log.w(TAG, "getString failed", e);
            }
        }
        return defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        SpeakService service = speakService;
        if (service != null) {
            try {
                return service.getBoolean(key, defValue);
            } catch (RemoteException e) {
                Log.w(TAG, "getBoolean failed", e);
            }
        }
        return defValue;
    }

    /**
     * Tells the speech app a state of this app, e.g. that a video is playing.
     */
    public void setFlag(String key, boolean value) {
        SpeakService service = speakService;
        if (service != null) {
            try {
                service.setFlag(key, value);
            } catch (RemoteException e) {
                Log.w(TAG, "setFlag failed", e);
            }
        }
    }

    /**
     * Set when the screen turns; until then the display's own size counts.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
    }

    public int getScreenWidth() {
        return screenWidth > 0 ? screenWidth : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * The width of the touch surface in pixels, which scales drag steps.
     */
    public int getTouchSize() {
        return getScreenWidth();
    }
}
