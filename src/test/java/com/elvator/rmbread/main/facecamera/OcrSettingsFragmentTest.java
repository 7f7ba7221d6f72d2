/*
 * Walks through the "more" pages of three home modes in turn (live description, scene questions,
 * text recognition), moving between them with key 6. It checks that each choice is spoken and
 * stored in FaceSettings' preferences, and that home acts on it: with engine 0 for scene questions
 * and no sign-in, a tap asks the user to log in. The interval choice goes through SelectorWidget,
 * whose result the test hands back by hand.
 */
package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.elvator.common.SelectorWidget;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.CameraTest;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.ocr.enumrate.EngineType;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class OcrSettingsFragmentTest extends CameraTest {
    @Test
    public void eachModesMorePageStoresItsSettingsAndTheCameraFollows() throws Exception {
        // The same preferences that the settings pages write, read here to check them.
        SharedPreferences prefs = FaceSettings.getPrefs(app);
        HomeActivity home = openHome();
        ShellActivity more = openMore(home);
        assertEquals("实时描述更多操作界面", lastSpoken());
        open(more, R.string.save_ocr_recognize_record);
        assertEquals("已关闭保存识别记录", lastSpoken());
        open(more, R.string.video_ocr_setting_engine);
        open(more, 1);
        assertEquals("通义千问百炼大模型（按次计费）", row(more, R.string.video_ocr_setting_engine).cmdDes);
        // Option 1 for live description is stored as mode_2_engine 1.
        assertEquals(1, prefs.getInt("mode_2_engine", 0));

        pressKey(home, KeyEvent.KEYCODE_6);
        more = openMore(home);
        assertEquals("场景问答更多操作界面", lastSpoken());
        open(more, R.string.ocr_setting_engine);
        open(more, 0);
        assertEquals(0, prefs.getInt("mode_3_engine", 1));
        settle();
        // Evaluation is turned off so the tap reaches the login check instead of the full-version
        // refusal.
        setEvaluation(false);
        tapCamera(home);
        assertEquals("您还没有登录，是否去登录？，右滑确定，左滑取消", lastSpoken());

        pressKey(home, KeyEvent.KEYCODE_6);
        more = openMore(home);
        assertEquals("文字识别更多操作界面", lastSpoken());
        open(more, R.string.take_photo_save);
        open(more, R.string.show_ocr_result_with_speak);
        open(more, R.string.ocr_setting_engine);
        open(more, 0);
        open(more, R.string.general_word_ocr);
        assertEquals("百度文字识别（按次计费），通用文字识别", row(more, R.string.ocr_setting_engine).cmdDes);
        open(more, R.string.auto_time_interval);
        ShadowActivity.IntentForResult selector = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(SelectorWidget.class.getName(), selector.intent.getComponent().getClassName());
        // Robolectric delivers no result by itself, so the selector's answer, 5 under
        // SelectResult1, is passed back here.
        shadowOf(more).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().putExtra("SelectResult1", 5));
        idle();
        // The last eight spoken lines cover the choices from taking a photo to saving onward.
        assertEquals(List.of("拍照保存模式切换为仅保存图片", "切换为语音播报", "文字识别引擎选择界面", "文字识别更多操作界面", "具体模式选择界面",
                "设置成功", "文字识别更多操作界面", "设置成功"), spoken().subList(spoken().size() - 8, spoken().size()));
        // The engine is stored as the enum's ordinal and the recognition kind as its string
        // resource id.
        assertEquals(List.of(1, true, EngineType.baidu.ordinal(), R.string.general_word_ocr, 5),
                List.of(prefs.getInt("take_photo_save", 0), prefs.getBoolean("show_ocr_result_with_speak", false),
                        prefs.getInt("ocr_engine_setting", 0), prefs.getInt("ocr_engine_mode_setting", 0),
                        prefs.getInt("auto_time_interval", 0)));
    }
}
