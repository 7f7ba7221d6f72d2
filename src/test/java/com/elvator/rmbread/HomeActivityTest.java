/*
 * Exercises HomeActivity on top of CameraTest: the first-run chain of questions that ends in the
 * camera preview, keys and two-finger gestures for camera, torch and zoom, switching between modes
 * and their sub-states, and pausing for a phone call. Most checks read the spoken lines in order,
 * so each step depends on the speech left by the one before. The recorder is read through
 * CameraRecorder.getInstance(), shared across the activity and the test.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.CameraTest;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.main.facecamera.FaceCameraFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class HomeActivityTest extends CameraTest {

    @Test
    public void openingHomeAsksTheDisclaimerAndThePermissionsThenShowsTheCameraAndSpeaksTheGuide() {
        // All-files access is marked as refused so the chain goes on to its last step, the storage
        // question and the settings screen.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // The chain runs in this order: disclaimer, the permission explanation, the runtime
        // permission request, then the storage question.
        assertTrue(lastSpoken().startsWith("声明："));
        answer(true);
        assertTrue(lastSpoken().startsWith("使用此功能，需要以下权限"));
        answer(true);
        answerPermissions(home, true);
        assertTrue(lastSpoken().startsWith("为了能够保存拍摄的照片和录像"));
        // No camera fragment is added while storage access is still pending.
        assertNull(home.getFragmentManager().findFragmentById(R.id.fragment_container));
        answer(true);
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Access is allowed before the result is delivered; only after that result does the camera
        // fragment appear.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        surfaceCreated(home);
        assertTrue(home.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FaceCameraFragment);
        assertTrue(CameraRecorder.getInstance().previewing);
        // The first three spoken lines are the three questions; after them come the screen's name
        // and its guide.
        assertEquals(List.of("看看界面", "，触摸并点击屏幕底部的标签，可选择看看、相册、工具及我的以筛选需要查看的内容，也可直接通过双指左右滑动切换。"),
                spoken().subList(3, spoken().size()));
        // The disclaimer was answered yes, yet isDisclaimerAgreed stays false on this path.
        assertFalse(OcrSettings.isDisclaimerAgreed(app));
    }

    @Test
    public void keysAndSwipesSwitchTheCameraTurnTheTorchZoomAndLeave() {
        HomeActivity home = openHome();
        View content = home.findViewById(R.id.content_layout);
        // Key 2 switches to camera facing 1, and item 7's title then offers the switch back to the
        // rear camera.
        pressKey(home, KeyEvent.KEYCODE_2);
        assertEquals(1, CameraRecorder.getInstance().getCameraFacing());
        assertEquals("切换为后置摄像头", home.getItemTitle(7));
        // Key 8 asks for the torch on the front camera and is refused; the two-finger upward swipe
        // then returns to the rear camera, and the two downward swipes turn the torch off and then
        // on.
        pressKey(home, KeyEvent.KEYCODE_8);
        twoFingers(content, 0, -150);
        twoFingers(content, 0, 150);
        twoFingers(content, 0, 150);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraRecorder.getInstance().getParameters().getFlashMode());
        // Each volume-up step raises zoom by 3, from 0 to 6; the three volume-down steps go back
        // one step, reset to the original size and then are refused at the minimum.
        pressKey(home, KeyEvent.KEYCODE_VOLUME_UP);
        pressKey(home, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, CameraRecorder.getInstance().getParameters().getZoom());
        pressKey(home, KeyEvent.KEYCODE_VOLUME_DOWN);
        pressKey(home, KeyEvent.KEYCODE_VOLUME_DOWN);
        pressKey(home, KeyEvent.KEYCODE_VOLUME_DOWN);
        // The first back press only warns; the spoken list starts at index 2, past the two lines
        // openHome leaves.
        pressKey(home, KeyEvent.KEYCODE_BACK);
        assertEquals(List.of("前置摄像头", "前置摄像头不支持闪光灯！", "后置摄像头", "闪光灯已关闭！", "闪光灯已开启！", "放大1倍！",
                "放大2倍！", "放大1倍！", "已恢复为原大小！", "已经是最小倍数了！", "再次返回退出应用"), spoken().subList(2, spoken().size()));
        // The second back press exits the app with status 0.
        assertEquals(0, exitStatusOf(() -> pressKey(home, KeyEvent.KEYCODE_BACK)));
    }

    /**
     * One finger from the middle of the camera by dy and back: up then down (7) or down then up (8).
     */
    private static void thereAndBack(View view, float dy) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // All events share one down time so the view sees one gesture; the up lands where it
        // began, so the net movement is zero and only the path there and back tells the direction.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void theModesAndTheirStatesCycleWithKeysGesturesAndThePickerButNotWhileRecording() throws InterruptedException {
        HomeActivity home = openHome();
        View content = home.findViewById(R.id.content_layout);
        // Key 6 enters the scene question mode; items 4, 8 and 9 then name the mode, its action
        // and the other sub-state.
        pressKey(home, KeyEvent.KEYCODE_6);
        assertEquals("场景问答，当前为实时对话模式", lastSpoken());
        assertEquals(List.of("模式:场景问答已折叠，点击切换", "开始问答", "切换为拍照问答"),
                List.of(home.getItemTitle(4), home.getItemTitle(8), home.getItemTitle(9)));
        // Up then down moves on to text recognition in its smart automatic sub-state, after which
        // key 4 and the down-then-up gesture each change the sub-state.
        thereAndBack(content, -150);
        assertEquals("文字识别，当前为智能自动识别模式", lastSpoken());
        assertEquals(List.of("拍照识别", "切换为定时自动识别"), List.of(home.getItemTitle(8), home.getItemTitle(9)));
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("定时自动识别", lastSpoken());
        thereAndBack(content, 150);
        assertEquals("拍照识别", lastSpoken());
        assertEquals("切换为智能自动识别", home.getItemTitle(9));

        View top = home.findViewById(R.id.top_title);
        // Two taps 400 ms apart at the title's centre open the mode picker, a ShellActivity.
        for (int i = 0; i < 2; i++) {
            touch(content, top.getWidth() / 2f, top.getHeight() / 2f, 0, 0);
            later(400);
        }
        ShellActivity picker = started(home, ShellActivity.class);
        assertEquals("看看模式选择界面", lastSpoken());
        open(picker, 0);
        // The picker's choice reaches the home screen asynchronously, so the test waits for the
        // speech before checking that main mode 0 is stored.
        await(() -> lastSpoken().equals("实时描述，当前为拍照模式"));
        assertEquals(0, OcrSettings.getMainMode(app));

        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("录像模式", lastSpoken());
        assertEquals("切换为拍照并识别", home.getItemTitle(9));
        // A tap on the camera in video mode starts recording; from then on both mode keys are
        // refused and item 8 offers to pause.
        tapCamera(home);
        pressKey(home, KeyEvent.KEYCODE_6);
        assertEquals("当前正在录像，请先结束录像后再切换模式", lastSpoken());
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("当前正在录像，请先结束录像后再切换模式", lastSpoken());
        assertEquals("暂停录像", home.getItemTitle(8));
    }

    /**
     * Sends the call-state broadcast with the given state, then runs the main looper and settles
     * before the test reads the result.
     */
    private void phone(String state) throws InterruptedException {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
        settle();
    }

    @Test
    public void aPhoneCallPausesTheCameraAndItsEndResumesIt() throws Exception {
        HomeActivity home = openHome();
        pressKey(home, KeyEvent.KEYCODE_4);
        tapCamera(home);
        // Recording runs for 3 s of clock time, which the pause message then reports.
        later(3000);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("录像已暂停, 3秒", lastSpoken());
        // Ringing releases the camera; the idle state brings back the mode's speech, and a new
        // surface restarts the preview while recording stays paused.
        assertNull(CameraRecorder.getInstance().getCamera());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("录像模式", lastSpoken());
        surfaceCreated(home);
        assertTrue(CameraRecorder.getInstance().previewing);
        assertTrue(CameraRecorder.getInstance().isPaused());
    }
}
