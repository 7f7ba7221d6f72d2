/*
 * Typed access to voice settings kept in a SharedPreferences supplied by the caller. The engine
 * choice is stored as an ordinal; the other settings are strings read with empty defaults.
 */
package com.elvator.support.tts;

import android.content.SharedPreferences;

/**
 * The voice settings, kept in the app's main preferences.
 */
public class InVoicePreference {
    /**
     * Public, unlike the other keys, so code outside this package can refer to the stored choice.
     */
    public static final String PRE_INVOICE_ORDINAL = "pre_invoice_ordinal";
    static final String PRE_THIRD_TTS_NAME = "pre_third_tts_name";
    static final String PRE_THIRD_TTS_PREFIX = "pre_third_tts_prefix";
    static final String PRE_BYTEDANCE_TTS_PREFIX = "pre_bytedance_tts_prefix";
    static final String PRE_PREFIX = "pre_prefix";
    static final String PRE_CN_PREFIX = "pre_cn_prefix";
    static final String PRE_EN_PREFIX = "pre_en_prefix";

    /**
     * Package-private so InVoiceHelper can read the prefix keys straight from it.
     */
    final SharedPreferences prefs;

    public InVoicePreference(SharedPreferences mainPref) {
        prefs = mainPref;
    }

    /**
     * Until one is chosen, the app speaks in the screen reader's voice.
     */
    public InVoiceEngine getInVoiceEngine() {
        InVoiceEngine[] engines = InVoiceEngine.values();
        int ordinal = prefs.getInt(PRE_INVOICE_ORDINAL, InVoiceEngine.FollowDMVoice.ordinal());
        // A stored ordinal out of range, e.g. 7 with five constants or a negative value, falls
        // back to FollowDMVoice instead of throwing.
        return ordinal >= 0 && ordinal < engines.length ? engines[ordinal] : InVoiceEngine.FollowDMVoice;
    }

    public void setInVoiceEngine(InVoiceEngine engine) {
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next getInVoiceEngine already sees it.
        prefs.edit().putInt(PRE_INVOICE_ORDINAL, engine.ordinal()).apply();
    }

    public String getThirdTtsName() {
        return prefs.getString(PRE_THIRD_TTS_NAME, "");
    }

    public String getThirdTtsPrefix() {
        return prefs.getString(PRE_THIRD_TTS_PREFIX, "");
    }

    public String getBytedanceTtsPrefix() {
        return prefs.getString(PRE_BYTEDANCE_TTS_PREFIX, "");
    }
}
