/*
 * Drives ShellActivity under Robolectric by opening it with a "mode" extra, then checks the spoken
 * prompts, the list level and the activities it starts. Every test goes through open, which binds
 * speech, builds the activity and idles, so the page's opening prompt can already be read with
 * lastSpoken. Rows are reached in two ways: by synthetic touches on mListView (touchRow) or by
 * D-pad focus and the centre key (openRow). Both helpers read the single shell field, so open must
 * run before either of them.
 */
package com.elvator.rmbread.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.elvator.common.CmdItem;
import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.CmdSelectEvent;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.ui.PrivacyPolicyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * ShellActivity and the pages it opens by mode: settings, voice, engines, about, help, mode picker.
 */
public class ShellActivityTest extends AppTest {
    private ShellActivity shell;

    private void open(int mode) {
        // Speech is bound before the build, so prompts from setup onward can be checked with
        // lastSpoken.
        bindSpeechApp();
        shell = Robolectric.buildActivity(ShellActivity.class, new Intent(app, ShellActivity.class).putExtra("mode", mode))
                .setup().get();
        // Runs the queued work, so the opening prompt has been spoken before a test asserts on it.
        idle();
    }

    /**
     * A finger on the list: from the middle of row (or of the list, for -1) by (dx, dy).
     */
    private void touchRow(int row, float dx, float dy) {
        // Rows are adapter positions, and subtracting the first visible position gives the child
        // index. For example, row 5 with position 3 shown first is child 2. A negative row touches
        // the list itself.
        View view = row < 0 ? shell.mListView : shell.mListView.getChildAt(row - shell.mListView.getFirstVisiblePosition());
        touch(shell.mListView, view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f, dx, dy);
        // Waits 400 ms after the gesture so that a single tap is not treated as the first half of
        // a double tap.
        later(400);
    }

    /**
     * Focuses the row with the D-pad and opens it with the centre key.
     */
    private void openRow(int row) {
        // The row must exist in the list, or this loop never ends.
        while (shell.mListView.getSelectedPosition() != row) {
            pressKey(shell, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        pressKey(shell, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void eachModeOpensItsPage() {
        // modes and prompts are parallel arrays: prompts[i] is the page title spoken when modes[i]
        // opens.
        int[] modes = {ShellActivity.SETTINGS, ShellActivity.ABOUT, ShellActivity.MODE_SELECT, ShellActivity.HELP};
        String[] prompts = {"设置界面", "关于界面", "看看模式选择界面", "帮助说明界面"};
        for (int i = 0; i < modes.length; i++) {
            open(modes[i]);
            assertEquals(prompts[i], lastSpoken());
            // Each freshly opened page starts at level 1, and each pass replaces shell.
            assertEquals(1, shell.mCurrentLevel);
        }
    }

    @Test
    public void swipesTapsAndBackWalkTheLevels() {
        open(ShellActivity.SETTINGS);
        // A downward swipe of 150 px only moves focus to a row and speaks its name; it does not
        // open it.
        touchRow(-1, 0, 150);
        assertEquals("引擎管理", lastSpoken());
        // A tap on the focused row 0 opens it, one level deeper, on a page of four rows.
        touchRow(0, 0, 0);
        assertEquals("引擎管理界面", lastSpoken());
        assertEquals(2, shell.mCurrentLevel);
        assertEquals(4, shell.getListItems().size());
        // A left swipe (dx -150) goes back up one level. BACK at level 1 then finishes the
        // activity.
        touchRow(-1, -150, 0);
        assertEquals("设置界面", lastSpoken());
        pressKey(shell, KeyEvent.KEYCODE_BACK);
        assertTrue(shell.isFinishing());
    }

    @Test
    public void helpPromptsTurnOnAndOff() {
        open(ShellActivity.SETTINGS);
        // The starting value is not fixed, so the test reads it and expects the opposite after the
        // toggle.
        boolean before = FaceSettings.isSpeakPrompt(app);
        openRow(2);
        assertEquals(!before, FaceSettings.isSpeakPrompt(app));
        assertEquals(before ? "已关闭" : "已开启", lastSpoken());
        // Row 2's description follows the new value.
        assertEquals(before ? "关闭" : "开启", ((CmdItem) shell.getListItems().get(2)).cmdDes);
        // Focus stays on row 2, so a second centre press toggles the setting back to before.
        pressKey(shell, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(before, FaceSettings.isSpeakPrompt(app));
    }

    @Test
    public void theChosenVoiceIsStoredAndTheAppSpeaksInIt() {
        open(ShellActivity.SETTINGS);
        openRow(1);
        assertEquals("独立语音设置界面", lastSpoken());
        // The prefix is stored before the voice is chosen. The last assertion shows that
        // speakImmediately puts it in front of the text once the third-party voice is active.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pre_third_tts_prefix", "小燕说：").commit();
        // Opening the row at the engine's ordinal makes that engine active, so the voice rows
        // follow InVoiceEngine order.
        openRow(InVoiceEngine.ThirdVoice.ordinal());
        assertEquals(InVoiceEngine.ThirdVoice, app.inVoiceEngine);
        // Choosing a voice returns to the settings page, where row 1's description names the
        // chosen engine.
        assertEquals("设置界面", lastSpoken());
        assertEquals("第三方语音引擎", ((CmdItem) shell.getListItems().get(1)).cmdDes);
        app.speakImmediately("你好");
        assertEquals("小燕说：你好", lastSpoken());
    }

    @Test
    public void aboutOpensThePrivacyPagesButNotTheVersion() {
        open(ShellActivity.ABOUT);
        openRow(0);
        // Row 0 starts nothing. Row 1 starts PrivacyPolicyActivity with a url extra that ends in a
        // t= query parameter.
        assertEquals(null, shadowOf(shell).getNextStartedActivity());
        openRow(1);
        Intent page = shadowOf(shell).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith("https://docs.example/privacy/privacy.html?t="));
    }

    @Test
    public void theModePickerHandsOnTheChoiceAndCloses() {
        List<CmdSelectEvent> events = new ArrayList<>();
        // Subscribed before the page opens, so the list collects every CmdSelectEvent the pick
        // posts.
        RxBus.getInstance().<CmdSelectEvent>register(CmdSelectEvent.class).subscribe(events::add);
        open(ShellActivity.MODE_SELECT);
        openRow(2);
        // Picking row 2 posts exactly one event, carrying that row's command, and the picker then
        // finishes itself.
        assertEquals(1, events.size());
        assertEquals("文字识别", events.get(0).getCmdItem().cmdStr);
        assertTrue(shell.isFinishing());
    }

    @Test
    public void eachHelpTopicOpensItsText() {
        open(ShellActivity.HELP);
        // Twelve topics. Row 11, the last, starts a detail activity whose text extra is the string
        // help_str_11.
        assertEquals(12, shell.getListItems().size());
        openRow(11);
        Intent detail = shadowOf(shell).getNextStartedActivity();
        assertEquals(app.getString(R.string.help_str_11), detail.getStringExtra("text"));
    }
}
