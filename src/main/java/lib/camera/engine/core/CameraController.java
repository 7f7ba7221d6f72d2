/*
 * Holds at most one android.hardware.Camera and feeds its preview into the SurfaceTexture of a
 * CameraRenderer drawn on the given GLSurfaceView. resume and pause pair the view's GL thread with
 * opening and closing the camera. release also frees the renderer, so it belongs at the very end.
 * camera is null whenever nothing is open, and focus, toggleFlash and zoom then return at once.
 * switchCamera moves cameraId on and reopens.
 */
package lib.camera.engine.core;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

import lib.camera.engine.render.CameraRenderer;

/**
 * The magnifier's camera. It opens the camera on resume and closes it on pause, streams the
 * preview to the GL view's renderer, and focuses, switches between the cameras, turns the torch
 * and zooms.
 */
public class CameraController {
    private static final String TAG = "CameraController";
    /**
     * Zoom moves in tenths of the camera's range.
     */
    private static final int ZOOM_STEPS = 10;

    private final Activity activity;
    private final GLSurfaceView view;
    private final CameraRenderer renderer;
    private Camera camera;
    /**
     * Index passed to Camera.open. It survives close, so resume reopens the camera last chosen.
     */
    private int cameraId = 0;

    public CameraController(Activity activity, GLSurfaceView view) {
        this.activity = activity;
        this.view = view;
        renderer = new CameraRenderer(view);
    }

    public CameraRenderer getRenderer() {
        return renderer;
    }

    public void resume() {
        view.onResume();
        open();
    }

    public void pause() {
        view.onPause();
        close();
    }

    public void release() {
        close();
        renderer.release();
    }

    private void open() {
        // Returns early while a camera is held, so a second resume keeps the same one; a device
        // with no camera opens nothing.
        if (camera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewTexture(renderer.getSurfaceTexture());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "camera " + cameraId + " failed", e);
            close();
        }
    }

    private void close() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The preview turned upright on the screen as it is turned now; a front camera mirrors it.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Turns the rotation constant (0 to 3, with ROTATION_90 equal to 1) into degrees;
        // ROTATION_270 gives 270.
        int screen = 90 * activity.getWindowManager().getDefaultDisplay().getRotation() / Surface.ROTATION_90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera adds sensor and screen angles, then mirrors. A sensor at 270 with the
            // screen at 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + screen) % 360) % 360;
        }
        // A back camera subtracts the screen angle. A sensor at 90 gives 90 with the screen at 0,
        // and (90 - 270 + 360) % 360 = 180 with the screen at 270.
        return (info.orientation - screen + 360) % 360;
    }

    public void focus() {
        if (camera == null) {
            return;
        }
        try {
            // Stops any focus run in progress before starting a new one; the callback ignores the
            // outcome.
            camera.cancelAutoFocus();
            camera.autoFocus((success, focused) -> {
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "focus failed", e);
        }
    }

    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        // With fewer than two cameras, switching would reopen the same one, so the current camera
        // is left open.
        if (count < 2) {
            return;
        }
        close();
        // Wraps back to 0 after the last camera; with three cameras, 2 becomes 0.
        cameraId = (cameraId + 1) % count;
        open();
    }

    /**
     * The torch, or the flash kept on where there is no torch; a camera without a flash stays as
     * it is.
     */
    public void toggleFlash() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null) {
            return;
        }
        String mode = parameters.getFlashMode();
        // Torch or flash-on counts as lit and goes off. Otherwise the torch is preferred, then
        // flash-on.
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode) || Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else if (modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else {
            // A camera offering neither mode returns without calling setParameters.
            return;
        }
        camera.setParameters(parameters);
    }

    public void zoom(boolean in) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        int max = parameters.getMaxZoom();
        // Each step is a tenth of getMaxZoom, and at least 1. A maximum of 30 gives steps of 3; a
        // maximum of 5 gives steps of 1.
        int step = Math.max(1, max / ZOOM_STEPS);
        // Clamped to 0..max, so zooming past either end stays at that end.
        parameters.setZoom(Math.max(0, Math.min(max, parameters.getZoom() + (in ? step : -step))));
        camera.setParameters(parameters);
    }
}
