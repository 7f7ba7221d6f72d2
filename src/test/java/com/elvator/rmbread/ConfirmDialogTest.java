/*
 * Drives the login question that OcrSettings.promptLogin raises on a bare activity and checks both
 * answers by swiping on its dialog. ask() opens the question and checks the spoken prompt, and
 * swipe() acts on the most recent dialog, so it must follow ask() in the same test. The declined
 * flag is set only by the decline callback, and the next started activity shows whether accepting
 * led to the login screen.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.ocr.OcrSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login question of OcrSettings.promptLogin, a ConfirmDialog.
 */
public class ConfirmDialogTest extends AppTest {
    /**
     * A one-element array lets the lambda passed as the decline callback set it, and JUnit's fresh
     * instance per test resets it to false.
     */
    private final boolean[] declined = {false};

    private Activity ask() {
        bindSpeechApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OcrSettings.promptLogin(activity, () -> declined[0] = true);
        assertEquals("您还没有登录，是否去登录？，右滑确定，左滑取消", lastSpoken());
        return activity;
    }

    private static void swipe(float dx) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View layout = dialog.findViewById(R.id.confirm_layout);
        // A horizontal gesture from (200, 300) on the dialog's layout, where the sign of dx picks
        // the answer: negative declines and positive accepts, as the tests below check.
        touch(layout, 200, 300, dx, 0);
        // Either answer closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void leftSwipeDeclines() {
        Activity activity = ask();
        swipe(-200);
        assertEquals(true, declined[0]);
        // Declining starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rightSwipeAcceptsAndOpensTheLogin() {
        Activity activity = ask();
        swipe(200);
        assertFalse(declined[0]);
        assertEquals(ShellActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
