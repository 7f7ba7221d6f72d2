/*
 * Opens MagnifierActivity from the tools screen with two cameras registered, then drives it with
 * taps, swipes, slow drags and keys, reading the camera through the activity's controller by
 * reflection. Setup writes zoom support, a maximum of 30 and zoom 0 into the camera's parameters
 * before any gesture, so zoom changes can be read back from them.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.rmbread.main.ToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class MagnifierActivityTest extends AppTest {
    private MagnifierActivity activity;
    private View preview;

    @Before
    public void startMagnifier() {
        // Camera 0 faces back and camera 1 front, so a later switch shows up as the last opened
        // id.
        CaptureActivityTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CaptureActivityTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        bindSpeechApp();
        ToolsActivity tools = CaptureActivityTest.tools();
        CaptureActivityTest.open(tools, R.string.magnifier);
        activity = started(tools, MagnifierActivity.class);
        preview = activity.findViewById(R.id.glsurfaceview_camera);
        Camera.Parameters parameters = camera().getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.set("zoom", "0");
    }

    private Camera camera() {
        // Read by reflection through the fields cameraController and then camera.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraController"), "camera");
    }

    /**
     * One finger rests, then moves slowly through the points (x, y offsets from where it rested),
     * then lifts.
     */
    private void drag(float... points) {
        long down = SystemClock.uptimeMillis();
        // The start point in preview coordinates; every later point is an offset from it.
        float x = 150, y = 200;
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        later(350);
        for (int i = 0; i < points.length; i += 2) {
            // Each move takes the current clock time, which later(350) has advanced, so every move
            // is stamped after the rest.
            preview.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + points[i], y + points[i + 1], 0));
        }
        // points must hold x, y pairs: with none, the up event reads index -2 and throws.
        preview.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + points[points.length - 2], y + points[points.length - 1], 0));
        idle();
    }

    @Test
    public void gesturesAndKeysWorkTheCameraScreenAndFilters() {
        assertTrue(spoken().stream().anyMatch(text -> text.startsWith("放大镜界面，请把摄像头对准要放大的对象")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.capture_textview).getVisibility());

        // A tap requests auto focus, and a downward swipe sets the flash mode to on.
        touch(preview, 150, 200, 0, 0);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        touch(preview, 150, 200, 0, 150);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());
        // One volume-up step takes zoom from 0 to 3, and a slow upward drag raises it further.
        pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(3, camera().getParameters().getZoom());
        drag(0, -10, 0, -20, 0, -40);
        assertTrue(camera().getParameters().getZoom() > 3);

        // Each right swipe toggles the filter picker and the gesture layer, announcing which way.
        touch(preview, 100, 200, 150, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.framelayout_filter).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.framelayout_ges).getVisibility());
        assertEquals("滤镜选择已打开", lastSpoken());
        touch(preview, 100, 200, 150, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.framelayout_filter).getVisibility());
        assertEquals("滤镜选择已关闭", lastSpoken());

        // An upward swipe switches to camera 1, the front one, and a left swipe from further right
        // closes the activity.
        touch(preview, 150, 300, 0, -150);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        touch(preview, 250, 200, -150, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void brightnessStepsByATenthUpToTheBrightest() {
        // Each right step adds a tenth of brightness; after step 10 another press is refused with
        // the window at 1.0, and a left step goes back to 9.
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("亮度1", lastSpoken());
        for (int i = 0; i < 9; i++) {
            pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals("亮度10", lastSpoken());
        pressKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("已经最亮了", lastSpoken());
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        pressKey(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("亮度9", lastSpoken());
    }

    @Test
    public void aDragStaysOnTheAxisItBeganOn() {
        // The drag starts horizontal, so its later vertical part is ignored: brightness moves one
        // step and zoom stays at 0.
        drag(20, 0, 40, 0, 40, -40, 40, -80);
        assertEquals("亮度1", lastSpoken());
        assertEquals(0, camera().getParameters().getZoom());
    }
}
