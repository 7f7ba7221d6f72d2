/*
 * Checks the application object held as app: its state after start-up, how old voice switches turn
 * into an InVoiceEngine, speaking with a prefix and a follow-up action, the OCR model rule, and
 * toasts posted from other threads. Several tests write default shared preferences and then read
 * state, so each write must come before the initVoice call or engine read it is meant to affect.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoicePreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DMRMBApplicationTest extends AppTest {
    @Test
    public void startUpRunsToItsEnd() {
        assertSame(app, DMRMBApplication.getInstance());
        // Start-up leaves the face settings at version 2 and, with no voice preferences stored,
        // picks FollowDMVoice.
        assertEquals(2, FaceSettings.getSettingsVersion(app));
        assertEquals(InVoiceEngine.FollowDMVoice, app.inVoiceEngine);
    }

    @Test
    public void oldVoiceSwitchesBecomeAnEngine() {
        // With both old switches on, initVoice maps them to ThirdVoice and removes the use_tts key
        // once read.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("owner_sounds", true).putBoolean("use_tts", true).commit();
        app.initVoice();
        assertEquals(InVoiceEngine.ThirdVoice, app.inVoiceEngine);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("use_tts"));

        // Only owner_sounds is written here, so the SingleVoice result also shows the first call
        // really dropped use_tts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("owner_sounds", true).commit();
        app.initVoice();
        assertEquals(InVoiceEngine.SingleVoice, app.inVoiceEngine);
    }

    @Test
    public void speaksAndThenRuns() {
        bindSpeechApp();
        boolean[] ran = {false};
        app.speak("你好", () -> ran[0] = true);
        assertEquals("你好", spoken().get(0));
        // The follow-up action has run by the time the assertion is reached, after the text was
        // spoken.
        assertTrue(ran[0]);
    }

    @Test
    public void choosingThirdPartySpeechPutsItsPrefixBeforeTheText() {
        bindSpeechApp();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pre_third_tts_prefix", "小燕说：")
                .putInt(InVoicePreference.PRE_INVOICE_ORDINAL, InVoiceEngine.ThirdVoice.ordinal()).commit();
        // No initVoice call comes between: writing the stored ordinal alone changes inVoiceEngine.
        assertEquals(InVoiceEngine.ThirdVoice, app.inVoiceEngine);
        app.speakImmediately("你好");
        assertEquals("小燕说：你好", spoken().get(0));
    }

    @Test
    public void fullVersionOnlyWhenTheSettingSaysSo() {
        // needsOcrModel turns true only while evaluation is set off, whether or not the speech app
        // is bound, and false again when it is set back on.
        assertFalse(app.needsOcrModel());
        setEvaluation(false);
        assertTrue(app.needsOcrModel());
        bindSpeechApp();
        assertTrue(app.needsOcrModel());
        setEvaluation(true);
        assertFalse(app.needsOcrModel());
    }

    @Test
    public void toastFromAnyThread() throws InterruptedException {
        // showToast is called from a worker thread; join waits for the call and idle runs whatever
        // it posted to the main looper before the latest toast is read.
        Thread thread = new Thread(() -> app.showToast("已保存"));
        thread.start();
        thread.join();
        idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }
}
