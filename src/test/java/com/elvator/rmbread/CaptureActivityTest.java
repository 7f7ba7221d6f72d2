/*
 * Tests CaptureActivity's colour, light, barcode-read and naming modes, and its gestures, over
 * Robolectric's camera, with a back and a front camera installed before each test. Helpers open
 * the screen through the Tools page or the label menu as a user does, or directly with a mode
 * extra, then create its preview surface. frame() waits for the screen's autofocus request,
 * completes it and hands in an NV21 frame built by colour, paint or label, so each test chooses
 * exactly what the camera sees. Two shadow classes replace Camera methods to exercise autofocus
 * and open failures.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.EditText;

import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.ToolsActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * The capture screen over Robolectric's camera: a test plays the device, creating the preview
 * surface, finishing each focus and handing in NV21 preview frames of 320x240, the size the
 * screen picks from the camera's sizes.
 */
public class CaptureActivityTest extends AppTest {
    /**
     * The frame is W*H luma bytes followed by W*H/2 interleaved chroma bytes, 115 200 bytes in
     * all.
     */
    static final int W = 320, H = 240;

    @Before
    public void installCameras() {
        // Both cameras report orientation 90; one faces back (id 0) and one faces front (id 1).
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The device's media engine knows the beep, 150 ms of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // Clears the BarcodeDao instance, so labels from earlier tests are absent.
        ReflectionHelpers.setStaticField(BarcodeDao.class, "instance", null);
        bindSpeechApp();
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The Tools page as the tab bar opens it, with the camera allowed.
     */
    static ToolsActivity tools() {
        // Granted before building, so the Tools page and the capture screen it opens already hold
        // the camera permission and raise no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ToolsActivity.class).setup().get();
    }

    /**
     * The capture screen of a Tools row, with its surface.
     */
    static CaptureActivity fromTools(int row) {
        ToolsActivity tools = tools();
        open(tools, row);
        // started takes the Tools page's intent; created then fires surfaceCreated so the screen
        // can start its preview.
        return created(started(tools, CaptureActivity.class));
    }

    /**
     * The barcode label menu: Tools, then its label row.
     */
    static ShellActivity labelMenu() {
        ToolsActivity tools = tools();
        open(tools, R.string.barcode_read);
        return started(tools, ShellActivity.class);
    }

    static CaptureActivity fromLabelMenu(int row) {
        ShellActivity menu = labelMenu();
        open(menu, row);
        return created(started(menu, CaptureActivity.class));
    }

    static CaptureActivity start(int mode) {
        return created(Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtra("mode", mode)).setup().get());
    }

    /**
     * The device creates the preview surface of a started capture screen.
     */
    static CaptureActivity created(CaptureActivity activity) {
        surfaceCreated((SurfaceView) activity.findViewById(R.id.preview_view));
        return activity;
    }

    static Camera camera(CaptureActivity activity) {
        // Reads the camera manager's field named camera by reflection: the Camera the screen has
        // open.
        return ReflectionHelpers.getField(activity.getCameraManager(), "camera");
    }

    /**
     * Waits, as time goes by on the main thread, until the screen asks for focus, then finishes it
     * and hands in the frame that follows.
     */
    static void frame(CaptureActivity activity, byte[] nv21) throws InterruptedException {
        ShadowCamera camera = shadowOf(camera(activity));
        // Each round moves the looper clock 100 ms before checking, so focus requests posted with
        // a delay are reached; await's 30 s wall-clock limit bounds the wait.
        await(() -> {
            later(100);
            return camera.hasRequestedAutoFocus();
        });
        // Focus is reported successful before the frame arrives, in the order a device gives them.
        camera.invokeAutoFocusCallback(true, camera(activity));
        // Hands the bytes to the preview callback the screen last set on this camera.
        camera.invokePreviewCallback(nv21);
    }

    /**
     * A frame of one colour, BT.601 as cameras give it; NV21 keeps V before U.
     */
    static byte[] colour(int r, int g, int b) {
        // NV21 needs 1.5 bytes per pixel: 76 800 luma bytes, then 38 400 chroma bytes for 320x240.
        byte[] frame = new byte[W * H * 3 / 2];
        paint(frame, 0, 0, W, H, r, g, b);
        return frame;
    }

    static void paint(byte[] frame, int left, int top, int width, int height, int r, int g, int b) {
        // Truncated BT.601 conversion; for example pure red (255, 0, 0) gives y 76, u 84 and v
        // 255, and white gives neutral chroma of 128.
        int y = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        int u = (int) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
        int v = (int) (0.5 * r - 0.419 * g - 0.081 * b + 128);
        // Luma is one byte per pixel, while chroma is one V,U pair per 2x2 block, so neighbouring
        // pixels write the same pair with the same values.
        for (int row = top; row < top + height; row++) {
            for (int col = left; col < left + width; col++) {
                frame[row * W + col] = (byte) y;
                // Chroma starts after the W*H luma bytes. row/2 picks the block row, each W bytes
                // long, and col/2*2 picks the pair; for example pixel (161, 121) maps to 76800 +
                // 60*320 + 160 = 96160.
                int uv = W * H + row / 2 * W + col / 2 * 2;
                // NV21 stores V before U within each pair.
                frame[uv] = (byte) v;
                frame[uv + 1] = (byte) u;
            }
        }
    }

    /**
     * A white frame with a Code 128 label of the text.
     */
    static byte[] label(String text) {
        byte[] frame = colour(255, 255, 255);
        // Encodes the text as a 280x80 bar matrix, which fits inside the 320x240 frame at offset
        // (20, 80).
        BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 280, 80);
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) {
                if (bars.get(x, y)) {
                    // Only luma is zeroed; chroma keeps white's neutral 128, so the bars read as
                    // black on white.
                    frame[(80 + y) * W + 20 + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void colourModeNamesTheCentreOfEachFrame() throws InterruptedException {
        CaptureActivity activity = fromTools(R.string.color_vague_read);
        assertTrue(spoken().contains("开始识别颜色"));
        // A red frame with an 80x80 blue square painted at its centre, spanning x 120 to 199 and y
        // 80 to 159; the screen must name the colour at the centre.
        byte[] blueCentre = colour(255, 0, 0);
        paint(blueCentre, W / 2 - 40, H / 2 - 40, 80, 80, 0, 0, 255);
        frame(activity, blueCentre);
        awaitSpoken("蓝色");
        frame(activity, colour(255, 0, 0));
        awaitSpoken("红色");
        frame(activity, colour(0, 255, 255));
        awaitSpoken("青色");
    }

    @Test
    public void lightModeSpeaksTheLevelFromTheSecondFrame() throws InterruptedException {
        CaptureActivity activity = fromTools(R.string.light_detect);
        // Counts earlier announcements, so the final check sees only what these frames caused.
        int before = spoken().size();
        // Two equal frames are sent because the first one speaks nothing, as the final list
        // confirms.
        frame(activity, colour(128, 128, 128));
        frame(activity, colour(128, 128, 128));
        awaitSpoken("光照强度指数5");
        frame(activity, colour(0, 0, 0));
        awaitSpoken("漆黑一片");
        assertEquals(Arrays.asList("光照强度指数5", "漆黑一片"), spoken().subList(before, spoken().size()));
    }

    @Test
    public void readModeSpeaksTheStoredNameOrThatThereIsNone() throws InterruptedException {
        BarcodeDao.getInstance().insertBarcode("6901234567892", "酱油");
        CaptureActivity activity = fromLabelMenu(R.string.barcode_real_read);
        // A plain white frame carries no barcode; the label frames after it are the ones read.
        frame(activity, colour(255, 255, 255));
        frame(activity, label("6901234567892"));
        awaitSpoken("酱油");
        frame(activity, label("4006381333931"));
        awaitSpoken("此标签尚未标记");
    }

    @Test
    public void nameModeOpensTheNamingScreenAndThenSpeaksTheName() throws InterruptedException {
        ShellActivity menu = labelMenu();
        open(menu, R.string.barcode_name);
        // Built by hand from the menu's intent instead of via started(), so the controller can
        // pause, stop, restart and resume the screen later.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        CaptureActivity capture = created(controller.get());
        frame(capture, label("6901234567892"));
        // Waits until the capture screen has recorded a start; peek leaves the intent for
        // getNextStartedActivity.
        await(() -> shadowOf(capture).peekNextStartedActivity() != null);
        Intent naming = shadowOf(capture).getNextStartedActivity();
        assertEquals(BarcodeNameCompose.class.getName(), naming.getComponent().getClassName());
        // Paused and stopped, as when the naming screen covers it.
        controller.pause().stop();

        BarcodeNameCompose compose = Robolectric.buildActivity(BarcodeNameCompose.class, naming).setup().get();
        assertTrue(spoken().contains("标签名称输入界面，请输入您想标记的名称"));
        compose.findViewById(R.id.button2).performClick();
        // Saving an empty name is refused: the refusal is spoken and the screen stays open.
        assertEquals("标签名称不能为空,请输入要访问的标签名称", lastSpoken());
        assertFalse(compose.isFinishing());
        ((EditText) compose.findViewById(R.id.barcodeNaming)).setText("酱油");
        compose.findViewById(R.id.button2).performClick();
        assertEquals("已保存", lastSpoken());
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        assertTrue(compose.isFinishing());

        // The result reaches the capture screen before it restarts; a second frame of the same
        // code is then read as already named.
        shadowOf(capture).receiveResult(naming, Activity.RESULT_OK, null);
        controller.restart().resume();
        frame(capture, label("6901234567892"));
        awaitSpoken("此标签已标记为:酱油");
    }

    @Test
    public void namingScreenSoftLeftKeyGoesBackWithoutSaving() {
        // Opened directly with the barcode extra the capture screen passes to it.
        BarcodeNameCompose compose = Robolectric.buildActivity(BarcodeNameCompose.class,
                new Intent().putExtra("barcode", "6901234567892")).setup().get();
        ((EditText) compose.findViewById(R.id.barcodeNaming)).setText("酱油");
        pressKey(compose, KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals("返回", lastSpoken());
        assertTrue(compose.isFinishing());
        // Leaving with the soft-left key stored nothing for that barcode.
        assertEquals(null, BarcodeDao.getInstance().getTitle("6901234567892"));
    }

    @Test
    public void gesturesAndKeysWorkTheTorchCameraAndExit() throws InterruptedException {
        CaptureActivity activity = fromTools(R.string.color_vague_read);
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        // A 150 px swipe down from (100, 100) turns the torch on; volume up then turns it off.
        touch(preview, 100, 100, 0, 150);
        assertEquals("闪光灯已开启", lastSpoken());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(activity).getParameters().getFlashMode());
        pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("关闭闪光灯", lastSpoken());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());

        // Switching cameras while a frame is awaited: the new camera delivers it.
        touch(preview, 100, 250, 0, -150);
        // A 150 px swipe up switches to the front camera, which has id 1.
        assertEquals("前置摄像头", lastSpoken());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The frame is completed by the newly opened camera's focus and preview callbacks.
        frame(activity, colour(0, 0, 255));
        awaitSpoken("蓝色");

        // A 150 px swipe left closes the screen.
        touch(preview, 250, 100, -150, 0);
        assertTrue(activity.isFinishing());
        assertEquals("退出", lastSpoken());
    }

    @Test
    public void onlyColourModesSwitchAndOneCameraIsNotSwitched() {
        // In mode 3 the swipe up that switches cameras in colour mode leaves camera 0 as the last
        // one opened.
        CaptureActivity light = start(3);
        touch(light.findViewById(R.id.preview_view), 100, 250, 0, -150);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // With only a back camera left, the switch in mode 2 is refused and the refusal is spoken.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CaptureActivity colour = start(2);
        touch(colour.findViewById(R.id.preview_view), 100, 250, 0, -150);
        assertEquals("您的手机没有前置摄像头，无法切换！", lastSpoken());
    }

    /**
     * A camera whose autofocus fails, as one in a bad state does.
     */
    @Implements(Camera.class)
    public static class UnfocusableCamera extends ShadowCamera {
        /**
         * Every autofocus request throws, so frame() cannot be used with this shadow.
         */
        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            throw new RuntimeException("autoFocus failed");
        }
    }

    @Test
    @Config(shadows = UnfocusableCamera.class)
    public void aCameraThatCannotFocusStillHandsInItsFrames() throws InterruptedException {
        CaptureActivity activity = fromTools(R.string.color_vague_read);
        // There is no focus to wait for, so the frame goes straight to the preview callback.
        shadowOf(camera(activity)).invokePreviewCallback(colour(0, 0, 255));
        awaitSpoken("蓝色");
    }

    /**
     * A device whose front camera another app holds.
     */
    @Implements(Camera.class)
    public static class BusyFrontCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Only the front camera, id 1, fails to open; id 0 opens through the normal shadow.
            if (cameraId == 1) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = BusyFrontCamera.class)
    public void aSwitchToACameraThatFailsToOpenLeavesNoneOpen() {
        CaptureActivity activity = fromTools(R.string.color_vague_read);
        touch(activity.findViewById(R.id.preview_view), 100, 250, 0, -150);
        assertEquals("摄像头打开失败，请检查手机拍照权限！", lastSpoken());
        // After the failed switch the manager reports no open camera at all.
        assertFalse(activity.getCameraManager().isOpen());
    }

    @Test
    public void aCameraThatCannotBeOpenedIsSaid() {
        // With no camera info at all, opening fails as soon as the screen starts.
        ShadowCamera.clearCameraInfo();
        start(2);
        assertEquals("摄像头打开失败，请检查手机拍照权限！", lastSpoken());
    }

    @Test
    public void lightSourceModeStopsRestartingWhenClosed() {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtra("mode", 4)).setup();
        CaptureActivity activity = controller.get();
        // Destroying the screen must remove the pending restartRunnable from restartHandler.
        controller.pause().stop().destroy();
        assertFalse(activity.restartHandler.hasCallbacks(activity.restartRunnable));
    }

    @Test
    public void backCancels() {
        CaptureActivity activity = start(5);
        pressKey(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onBatteryAFiveMinuteCountdownRunsUntilPluggedIn() {
        List<Runnable> countdowns = new CopyOnWriteArrayList<>();
        // Async tasks are collected instead of run, so each countdown stays pending and can be
        // inspected.
        ShadowPausedAsyncTask.overrideExecutor(countdowns::add);
        CaptureActivity activity = start(2);
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        idle();
        // The last task queued after the unplugged broadcast is the countdown; AsyncTask submits a
        // FutureTask, hence the cast to Future.
        Future<?> countdown = (Future<?>) countdowns.get(countdowns.size() - 1);
        assertFalse(countdown.isCancelled());
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        idle();
        assertTrue(countdown.isCancelled());
        assertTrue(countdowns.stream().allMatch(task -> ((Future<?>) task).isCancelled()));
    }
}
