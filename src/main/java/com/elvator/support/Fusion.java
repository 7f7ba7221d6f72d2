/*
 * Static helpers: null-or-empty tests for strings, collections, maps and arrays, and speech calls
 * through the shared MessageHelper instance, one of them gated by a stored flag.
 */
package com.elvator.support;

import com.elvator.common.MessageHelper;
import com.elvator.common.PluginChecker;

import java.util.Collection;
import java.util.Map;

/**
 * Small checks and the library's own speech calls.
 */
public class Fusion {
    /**
     * Null and zero length both count as empty, so callers need no separate null check; a string
     * of spaces is not empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Speaks text now, unless the user has closed this app's voice in the speech app.
     */
    public static void syncTTS(String text) {
        // The flag is read on every call, so a change takes effect at once; when it was never
        // stored, the default false lets the text be spoken.
        if (!MessageHelper.getInstance().getBoolean("VoiceClosed", false)) {
            MessageHelper.getInstance().speak(text);
        }
    }

    /**
     * Speaks text now, even when this app's voice is closed.
     */
    public static void syncForceTTS(String text) {
        MessageHelper.getInstance().speak(text);
    }

    /**
     * True when the speech app is missing, so there is no speech service to bind.
     */
    public static boolean forbiddenTTS() {
        return PluginChecker.isSpeechUnavailable();
    }
}
