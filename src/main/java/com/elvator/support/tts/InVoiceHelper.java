/*
 * Caches three prefix strings in static fields, so speech code can read them without touching the
 * preferences. They stay empty until reloadPrefix runs, and a missing key reads as "". A reload
 * must follow each change before the new value is used.
 */
package com.elvator.support.tts;

/**
 * The voice-selection prefixes in force, read from the preferences when they change.
 */
public class InVoiceHelper {
    private static String prefix = "";
    private static String cnPrefix = "";
    private static String enPrefix = "";

    public static void reloadPrefix(InVoicePreference preference) {
        prefix = preference.prefs.getString(InVoicePreference.PRE_PREFIX, "");
        cnPrefix = preference.prefs.getString(InVoicePreference.PRE_CN_PREFIX, "");
        enPrefix = preference.prefs.getString(InVoicePreference.PRE_EN_PREFIX, "");
    }

    public static String getPrefix() {
        return prefix;
    }

    public static String getCNPrefix() {
        return cnPrefix;
    }

    public static String getENPrefix() {
        return enPrefix;
    }
}
