/*
 * Covers the first screen's consent flow. The tip with its two links is shown and spoken; agreeing
 * by button, right swipe or D-pad right stores consent and opens HomeActivity; the disagree button
 * or a left swipe exits with status 0; up and down swipes, D-pad down and the two links open the
 * licence or the policy page. Stored consent or a debuggable build skips the screen without
 * speaking.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.support.ui.PrivacyPolicyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    /**
     * Expected url extras for the licence and the policy page; they must match what the activity
     * sends exactly, query included.
     */
    private static final String LICENSE = "https://privacy.example/license.html";
    private static final String POLICY = "https://privacy.example/policy.html?t10";

    /**
     * Each call builds a new MainActivity, and idle lets its posted speech run.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The gesture surface below the text and buttons.
     */
    private static void swipe(MainActivity activity, float dx, float dy) {
        View main = activity.findViewById(R.id.mainView);
        // The gesture starts at the horizontal centre, three quarters down, so dx and dy alone
        // choose the action and 0, 0 is a tap.
        touch(main, main.getWidth() / 2f, main.getHeight() * 0.75f, dx, dy);
    }

    private static Intent next(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Consent stored, HomeActivity started and the screen finishing must all hold together.
     */
    private void assertAgreed(MainActivity activity) {
        assertTrue(OcrSettings.isPrivacyAgreed(app));
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * The page opens in PrivacyPolicyActivity with the url extra while this screen stays open.
     */
    private static void assertOpened(MainActivity activity, String url) {
        Intent intent = next(activity);
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showsAndSpeaksTheTipWithItsTwoLinks() {
        MainActivity activity = start();
        TextView tips = activity.findViewById(R.id.tips);
        Spanned text = (Spanned) tips.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("软件使用许可", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("隐私协议", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // The spoken tip wraps the shown text, links included, between a greeting and the gesture
        // guide.
        String tip = "欢迎使用慧眼助手，" + text + "，无障碍下左滑退出，右滑同意，上划查看软件使用许可，下划查看隐私协议";
        assertEquals(tip, lastSpoken());
        // Opened again while the speech service is still held, it speaks the tip at once, whole.
        start();
        assertEquals(2, spoken().stream().filter(tip::equals).count());
    }

    @Test
    public void agreeButtonStoresConsentAndOpensHome() {
        MainActivity activity = start();
        activity.findViewById(R.id.btn_agree).performClick();
        assertAgreed(activity);
    }

    @Test
    public void rightSwipeAgrees() {
        MainActivity activity = start();
        swipe(activity, 150, 0);
        assertAgreed(activity);
    }

    @Test
    public void dpadRightOnlyAgrees() {
        MainActivity activity = start();
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertAgreed(activity);
        // The one started activity was taken by assertAgreed and none is left, so the key started
        // nothing else.
        assertEquals(null, next(activity));
    }

    @Test
    public void disagreeButtonExitsTheApp() {
        MainActivity activity = start();
        // exitStatusOf reads the exit status the click causes; consent stays unset.
        assertEquals(0, exitStatusOf(() -> activity.findViewById(R.id.btn_disagree).performClick()));
        assertTrue(activity.isFinishing());
        assertFalse(OcrSettings.isPrivacyAgreed(app));
    }

    @Test
    public void leftSwipeExitsTheApp() {
        MainActivity activity = start();
        assertEquals(0, exitStatusOf(() -> swipe(activity, -150, 0)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upSwipeOpensTheLicence() {
        MainActivity activity = start();
        swipe(activity, 0, -100);
        assertOpened(activity, LICENSE);
    }

    @Test
    public void downSwipeOpensThePolicy() {
        MainActivity activity = start();
        swipe(activity, 0, 100);
        assertOpened(activity, POLICY);
    }

    @Test
    public void dpadDownOnlyOpensThePolicy() {
        MainActivity activity = start();
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertOpened(activity, POLICY);
        assertFalse(OcrSettings.isPrivacyAgreed(app));
    }

    @Test
    public void linksOpenTheirPages() {
        MainActivity activity = start();
        TextView tips = activity.findViewById(R.id.tips);
        URLSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), URLSpan.class);
        links[0].onClick(tips);
        assertOpened(activity, LICENSE);
        // next() takes each started intent in turn, so the second check sees only the policy page.
        links[1].onClick(tips);
        assertOpened(activity, POLICY);
    }

    @Test
    public void tapAndCentreKeyRepeatTheTip() {
        MainActivity activity = start();
        String tip = lastSpoken();
        swipe(activity, 0, 0);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The tip was spoken once at start, then once for the tap and once for the centre key.
        assertEquals(3, spoken().stream().filter(tip::equals).count());
    }

    @Test
    public void storedConsentGoesStraightHome() {
        OcrSettings.setPrivacyAgreed(app, true);
        MainActivity activity = start();
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void debugModeStoresConsentAndGoesHome() {
        // With FLAG_DEBUGGABLE set on the application info before start, the screen stores consent
        // and goes home by itself.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertAgreed(start());
    }
}
