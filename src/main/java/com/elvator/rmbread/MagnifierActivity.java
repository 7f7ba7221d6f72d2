/*
 * Turns the camera preview into a magnifier driven by gestures, hardware keys and speech. onCreate
 * builds a CameraController on the GL surface, attaches a filter picker, and maps gesture actions
 * to focus, camera switch, flash, filter panel, exit, and a single-finger drag. The drag handler
 * and the drag-end action share the gesture fields: drag-end resets them, and between the two a
 * drag is locked to one axis, horizontal for window brightness and vertical for zoom. Lifecycle
 * callbacks pause, resume and release the controller.
 */
package com.elvator.rmbread;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import lib.camera.engine.core.CameraController;
import lib.camera.ui.widget.filter.FilterSelector;

import com.elvator.common.DebugLog;
import com.elvator.common.EffectPlayer;
import com.elvator.common.MessageHelper;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.gesture.GestureLibrary;
import com.elvator.common.gesture.GestureLibrary.TouchActionPerformer;
import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.ocr.helper.Utils;

@SuppressLint("NewApi")
public class MagnifierActivity extends TouchFormActivity {
    private GLSurfaceView glSurfaceView;
    private CameraController cameraController;

    private FrameLayout filterLayout;
    private FrameLayout gestureLayout;

    /**
     * Read once when the class loads; a count of one is treated as having no front camera to
     * switch to.
     */
    private static final int cameraCount = Camera.getNumberOfCameras();
    private boolean busy = false;

    private void adjustBrightness(boolean brighter) {
        // Plays the switch sound on every call, including when the brightness is already at a
        // limit.
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness = lp.screenBrightness;
        // screenBrightness is negative while the window follows the system setting, so the base is
        // clamped to 0.05 first: from -1, brighter gives 0.15, spoken as level 1.
        float newBrightness = Math.max(0.05f, brightness);
        newBrightness = Math.min(1.f, Math.max(0.05f, newBrightness + (brighter ? 0.1f : -0.1f)));

        String msg;
        // At 1.0, a brighter step yields 1.0 again, so the "already brightest" message is spoken
        // instead of a level.
        if (brightness != newBrightness) {
            msg = "亮度" + (int) (newBrightness * 10);
        } else {
            msg = brighter ? "已经最亮了" : "已经最暗了";
        }
        Utils.speakDefault(msg);

        lp.screenBrightness = newBrightness;
        getWindow().setAttributes(lp);
    }

    /**
     * Synchronized so the busy check and the focus call are not interleaved between threads.
     */
    private synchronized void focus() {
        if (busy) {
            return;
        }

        cameraController.focus();
    }

    private void switchCamera() {
        if (cameraCount == 1) {
            Utils.speakDefault("您的手机没有前置摄像头，无法切换！");
        } else {
            cameraController.switchCamera();
        }
    }

    /**
     * Drag state shared by the drag action and the drag-end action; gestureAxis locks the drag to
     * one axis until drag-end resets it.
     */
    int gestureAxis = -1; // -1 表示无效，1表示亮度，2表示缩放
    int horizontalSteps;
    int verticalSteps;
    int horizontalDelta;
    int verticalDelta;
    float lastX;
    float lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_magnifier);

        mEnterString = "放大镜界面，请把摄像头对准要放大的对象，单指上划切换前后摄像头，单指下划打开关闭闪光灯，单击聚焦，单指上下拖动放大缩小，单指左右拖动调节亮度。右划可以选择添加滤镜。";
        // The full instructions are spoken only when the spoken-prompt setting is on; the screen
        // text always shows them.
        Utils.speakDefault(FaceSettings.isSpeakPrompt(this) ? mEnterString :
                "放大镜界面");

        TextView captureTextView = findViewById(R.id.capture_textview);
        captureTextView.setVisibility(View.VISIBLE);
        captureTextView.setText(mEnterString);

        glSurfaceView = findViewById(R.id.glsurfaceview_camera);
        cameraController = new CameraController(this, glSurfaceView);

        filterLayout = findViewById(R.id.framelayout_filter);
        gestureLayout = findViewById(R.id.framelayout_ges);

        new FilterSelector(this, cameraController).bind(filterLayout, gestureLayout);

        GestureLibrary gestureLibrary = new GestureLibrary(this, glSurfaceView);
        // The numeric action IDs below are the gesture codes GestureLibrary dispatches on, as
        // named in the comments above them.
        gestureLibrary.setFeatureEnabled(false);
        // 单击
        gestureLibrary.setAction(20, new TouchActionPerformer() {
            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureRecognizer.Gesture ges) {
                focus();
            }
        });
        // 上划
        gestureLibrary.setAction(1, new TouchActionPerformer() {
            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureRecognizer.Gesture ges) {
                switchCamera();
            }
        });
        // 下划
        gestureLibrary.setAction(2, new TouchActionPerformer() {
            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureRecognizer.Gesture ges) {
                cameraController.toggleFlash();
            }
        });
        // 右划
        gestureLibrary.setAction(4, new TouchActionPerformer() {
            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureRecognizer.Gesture ges) {
                int vis = filterLayout.getVisibility();
                filterLayout.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
                gestureLayout.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
                Utils.speakDefault("滤镜选择已" + (vis == View.VISIBLE ? "关闭" : "打开"));
            }
        });
        // 左划
        gestureLibrary.setAction(3, new TouchActionPerformer() {
            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureRecognizer.Gesture ges) {
                DebugLog.log("OCR", "Enter into this TA_GES_FLING_LEFT");
                onBackPressed();
            }
        });

        // One step is a twentieth of the touch size; drag distance is counted in whole steps of
        // this length.
        final int step = MessageHelper.getInstance().getTouchSize() / 20;
        // 单指拖动
        gestureLibrary.setAction(25, new TouchActionPerformer() {
            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureRecognizer.Gesture ges) {
                // Zero in both coordinates means no anchor yet, so the first move only sets the
                // anchor and, with dx and dy zero, returns.
                if (lastX == 0 && lastY == 0) {
                    lastX = e.getX(0);
                    lastY = e.getY(0);
                }

                endX = e.getX(0);
                endY = e.getY(0);
                
                int dx = (int) (endX - lastX);
                int dy = (int) (endY - lastY);

                // Integer division truncates toward zero, so moves shorter than one step give 0
                // and return below.
                int stepsX = dx / step;
                int stepsY = dy / step;
            	
                // The larger of the two movements picks the axis for this event.
                if (Math.abs(dx) >= Math.abs(dy)) {
                	// Returns when no whole step was made, or when the step count equals the last
                	// stored delta; with steps reset to 0, a second one-step move in the same
                	// direction equals the delta and is skipped, while a reversal fires.
                	if (stepsX == horizontalSteps || stepsX - horizontalSteps == horizontalDelta) {
                		return;
                	}
                	
                	// Re-anchors at the current point, so the next step count is measured from
                	// here.
                	lastX = endX;

                	horizontalSteps = 0;
                	horizontalDelta = stepsX - horizontalSteps;
                	
                    // Once a drag has zoomed, horizontal steps update the state but do not change
                    // brightness.
                    if (gestureAxis == 2) {
                        return;
                    }

                    gestureAxis = 1;
                    adjustBrightness(horizontalDelta > 0);
                } else {
                	if (stepsY == verticalSteps || stepsY - verticalSteps == verticalDelta) {
                		return;
                	}
                	
                	lastY = endY;
                	verticalSteps = 0;
                	verticalDelta = stepsY - verticalSteps;

                	if (gestureAxis == 1) {
                		return;
                	}

                	gestureAxis = 2;
                    // Moving up (negative delta) zooms in, moving down zooms out.
                    cameraController.zoom(verticalDelta <= 0);
                }
            }
        });
        // 拖动结束
        gestureLibrary.setAction(27, new TouchActionPerformer() {
            @Override
            public void onTouchActionPerformed(MotionEvent e, GestureRecognizer.Gesture ges) {
                // Clearing to zero makes the next drag start a fresh anchor and lets it choose its
                // axis again.
                lastX = lastY = 0;
                verticalSteps = horizontalSteps = verticalDelta = horizontalDelta = 0;
                gestureAxis = -1;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The controller is released after the activity's own teardown.
        super.onDestroy();
        cameraController.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each handled key returns true so the default action, such as changing the volume, does
        // not also run.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraController.zoom(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraController.zoom(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                focus();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                switchCamera();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cameraController.toggleFlash();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                adjustBrightness(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                adjustBrightness(false);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is paused together with the activity and resumed in onResume.
        cameraController.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraController.resume();
    }
}
