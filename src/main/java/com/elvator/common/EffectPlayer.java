package com.elvator.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Sound effects and facts about the other apps of the suite.
 */
public class EffectPlayer {
    /**
     * Each effect is a short tone of its own.
     */
    public enum EffectType {
        EFFECT_TYPE_LINE_SWITCH(ToneGenerator.TONE_PROP_BEEP, 60),
        EFFECT_TYPE_NAV_LEFT(ToneGenerator.TONE_PROP_NACK, 150),
        EFFECT_TYPE_NAV_RIGHT(ToneGenerator.TONE_PROP_NACK, 150),
        EFFECT_TYPE_PAGE_SWITCH(ToneGenerator.TONE_PROP_BEEP2, 120),
        EFFECT_TYPE_TB_VIEW_CLICKED(ToneGenerator.TONE_PROP_ACK, 100),
        EFFECT_TYPE_TB_COMPLETE(ToneGenerator.TONE_PROP_PROMPT, 200),
        EFFECT_TYPE_ON_TIME(ToneGenerator.TONE_CDMA_CONFIRM, 300);

        final int tone;
        final int durationMs;

        EffectType(int tone, int durationMs) {
            this.tone = tone;
            this.durationMs = durationMs;
        }
    }

    private static ToneGenerator toneGenerator;

    public static void play(EffectType type) {
        play(type, false);
    }

    /**
     * With interrupt, speech in progress stops so the effect is heard alone.
     */
    public static synchronized void play(EffectType type, boolean interrupt) {
        if (interrupt) {
            MessageHelper.getInstance().stop();
        }
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            }
            toneGenerator.startTone(type.tone, type.durationMs);
        } catch (RuntimeException e) {
            // A device without a free audio stream plays no effect.
            Log.w("EffectPlayer", "no tone", e);
        }
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * The version name of an installed package, or "" when it is not installed.
     */
    public static String getVersionName(Context context, String packageName) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version code of an installed package, or 0 when it is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
