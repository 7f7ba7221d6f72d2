/*
 * Checks the Tools tab's rows, the screens they start and the permission questions asked on the
 * way. Each test grants permissions or installs packages first and only then calls start, because
 * the row list and the prompts are read when the activity is built. openRow focuses a row with the
 * D-pad and presses ENTER. opened pops one started intent and renders it as the short class name
 * plus the mode extra, or -1 when there is none. Permission prompts are spoken questions: answer
 * replies to the question, and answerPermissions then supplies the system grant result.
 */
package com.elvator.rmbread.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.KeyEvent;

import com.elvator.common.CmdItem;
import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.PermissionRequester;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The Tools tab's rows, and the permissions they ask for on the way (PermissionRequester).
 */
public class ToolsTest extends AppTest {
    private ToolsActivity tools;

    private void start() {
        bindSpeechApp();
        tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        idle();
    }

    private void openRow(int row) {
        while (tools.mListView.getSelectedPosition() != row) {
            pressKey(tools, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        pressKey(tools, KeyEvent.KEYCODE_ENTER);
    }

    private String opened() {
        Intent intent = shadowOf(tools).getNextStartedActivity();
        // For example, a CaptureActivity started with mode 2 gives ".CaptureActivity 2"; an empty
        // queue gives null.
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getIntExtra("mode", -1);
    }

    @Test
    public void eachRowOpensItsScreen() {
        // All three permissions are granted up front, so no row stops at a permission question.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Rows 0 to 4 in order. The two capture rows differ only by mode, and rows started without
        // a mode extra show -1.
        String[] screens = {".CaptureActivity 2", ".CaptureActivity 3", ".main.ShellActivity 0", ".MagnifierActivity -1",
                ".video.MineVideosActivity -1"};
        for (int row = 0; row < screens.length; row++) {
            openRow(row);
            assertEquals(screens[row], opened());
        }
    }

    private void installPlugin() {
        // A PackageInfo carrying only the plugin's package name is enough to make row 4 the
        // banknote row.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.elvator.rmbplugin";
        shadowOf(app.getPackageManager()).installPackage(plugin);
        start();
        assertEquals("钞票识别，识别人民币的面额", ((CmdItem) tools.getListItems().get(4)).cmdStr + "，" + ((CmdItem) tools.getListItems().get(4)).cmdDes);
    }

    @Test
    public void theBanknoteRowStartsTheInstalledPlugin() {
        installPlugin();
        openRow(4);
        Intent intent = shadowOf(tools).getNextStartedActivity();
        // The plugin is started by an explicit component inside the plugin's own package.
        assertEquals("com.elvator.rmbplugin/com.elvator.rmbread.CaptureActivity", intent.getComponent().flattenToString());
    }

    @Test
    public void aPluginThatCannotStartIsInstalledFromTheApp() throws Exception {
        installPlugin();
        // Registers an activity that handles VIEW of APK files, and checkActivities(true) makes
        // unresolvable starts fail. The plugin start then fails, and the app falls back to
        // offering the install.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
        apks.addCategory(Intent.CATEGORY_DEFAULT);
        apks.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apks);
        shadowOf(app).checkActivities(true);
        openRow(4);
        // The success prompt comes after the APK is written, so the test waits for it. The prompt
        // just before it asks the user to install the plugin.
        await(() -> lastSpoken().equals("获取钞票识别插件成功"));
        assertEquals("请安装钞票识别插件！", spoken().get(spoken().size() - 2));
        assertEquals("application/vnd.android.package-archive", shadowOf(tools).getNextStartedActivity().getType());
        // The written APK must match the bundled plugin.dm asset byte for byte.
        File apk = new File(Environment.getExternalStorageDirectory(), "点明看看/plugin.apk");
        try (InputStream asset = app.getAssets().open("plugin.dm")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void aGrantedCameraOpensTheScreenAndARefusalIsSpoken() {
        start();
        openRow(1);
        // Without the camera grant, row 1 first asks a spoken question. Accepting it while the
        // system then refuses speaks the refusal and starts nothing.
        assertEquals("使用此功能需要相机权限。是否去开启？，右滑去开启，左滑取消", lastSpoken());
        answer(true);
        answerPermissions(tools, false);
        assertEquals("相机权限未允许", lastSpoken());
        assertNull(opened());
        // ENTER on the still-focused row asks again. This time the grant goes through and the
        // capture screen opens with mode 3.
        pressKey(tools, KeyEvent.KEYCODE_ENTER);
        answer(true);
        answerPermissions(tools, true);
        assertEquals(".CaptureActivity 3", opened());
    }

    @Test
    public void declinedQuestionAsksNothing() {
        start();
        openRow(4);
        // With no plugin installed, row 4 asks for storage. Declining the question makes no
        // permission request and starts nothing.
        assertEquals("使用此功能，需要“存储权限”用于浏览和保存照片和录像。是否去开启？，右滑去开启，左滑取消", lastSpoken());
        answer(false);
        assertNull(shadowOf(tools).getNextStartedActivityForResult());
        assertNull(opened());
    }

    @Test
    public void storageAndLocationRefusalsAreSpokenAndAGrantGoesOn() {
        start();
        openRow(4);
        answer(true);
        answerPermissions(tools, false);
        assertEquals("存储权限未允许", lastSpoken());
        // A one-element array lets the lambda record the value it is handed.
        Object[] handed = {null};
        PermissionRequester.requestLocationPermission(tools, value -> handed[0] = value);
        answer(true);
        answerPermissions(tools, true);
        assertEquals(true, handed[0]);
        // Once location is granted, a second request calls back at once without asking anything.
        PermissionRequester.requestLocationPermission(tools, value -> handed[0] = "again");
        assertEquals("again", handed[0]);
    }
}
