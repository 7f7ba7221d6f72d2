package com.elvator.phoneapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.Settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.support.speech.SpeakService;

/**
 * Stand-in for the speech app com.elvator.phoneapp, a separate app on the device, whose service
 * (action com.elvator.phoneapp.SpeakServiceForApp) this app binds. Instead of a voice it prints
 * each text it is asked to speak, without the speech markup such as [p500] or [n1], and keeps
 * the texts in spoken; a text that is only markup or blanks is silence. Its settings live in
 * memory, where tests may put them. Like the speech app it reports the evaluation version unless
 * the device setting com.elvator.setting.EvaluationVersion says otherwise (1 or unset is
 * evaluation).
 */
public class SpeakServiceForApp extends Service {
    public final List<String> spoken = new CopyOnWriteArrayList<>();
    public final Map<String, Object> settings = new ConcurrentHashMap<>();

    private final SpeakService.Stub binder = new SpeakService.Stub() {
        @Override
        public void speak(int mode, String voice, String prefix, String enPrefix, String text, int priority,
                          ResultReceiver callback) {
            String said = text == null ? "" : text.replaceAll("\\[[a-z]\\d*]", "").trim();
            if (!said.isEmpty()) {
                spoken.add(said);
                System.out.println("说: " + said);
            }
            if (callback != null) {
                callback.send(0, null);
            }
        }

        @Override
        public void stop() {
        }

        @Override
        public void clearQueue() {
        }

        @Override
        public String getString(String key, String defValue) {
            Object value = settings.get(key);
            return value instanceof String ? (String) value : defValue;
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            Object value = settings.get(key);
            return value instanceof Boolean ? (Boolean) value : defValue;
        }

        @Override
        public void setFlag(String key, boolean value) {
            settings.put(key, value);
        }

        @Override
        public boolean isEvaluationVersion() {
            return Settings.System.getInt(getContentResolver(), "com.elvator.setting.EvaluationVersion", 1) == 1;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
