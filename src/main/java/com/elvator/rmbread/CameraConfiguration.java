/*
 * initFromCamera must run once per camera before applyParameters, which needs the chosen size.
 * applyParameters then writes focus, torch, format and size in a single setParameters call.
 * isTorchOn and setTorch read and write the flash mode afterwards.
 */
package com.elvator.rmbread;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Picks the preview size once per opened camera and applies the settings the capture screen's
 * frames need: that size in NV21, auto focus, and the torch, off at first.
 */
final class CameraConfiguration {
    private final Context context;
    /**
     * Null until initFromCamera runs, and applyParameters would fail on it.
     */
    private Point cameraResolution;

    CameraConfiguration(Context context) {
        this.context = context;
    }

    void initFromCamera(Camera camera) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The metrics follow the current orientation, so the size is matched to the screen as it
        // is turned when the camera opens.
        Point screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        cameraResolution = CameraConfigurationUtils.findBestPreviewSize(camera.getParameters(), screenResolution);
    }

    /**
     * Safe mode, the retry after the camera refused the settings, sets only the frames' size and
     * format.
     */
    void applyParameters(Camera camera, boolean safeMode) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // getSupportedFocusModes can give null, hence the check; without auto focus support the
        // camera keeps the focus mode it had.
        if (!safeMode && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // The torch starts off, which is where toggling it begins.
        CameraConfigurationUtils.setFlashlight(parameters, false);
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        // Camera.setParameters throws a RuntimeException if the camera rejects any value written
        // here.
        camera.setParameters(parameters);
    }

    /**
     * The size of each preview frame, null until a camera was read.
     */
    Point getCameraResolution() {
        return cameraResolution;
    }

    /**
     * False without a camera: the torch is asked for before one may be open.
     */
    boolean isTorchOn(Camera camera) {
        if (camera == null) {
            return false;
        }
        String flashMode = camera.getParameters().getFlashMode();
        // FLASH_MODE_ON also counts as lit. A null flash mode gives false, because equals is
        // called on the constant.
        return Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode) || Camera.Parameters.FLASH_MODE_ON.equals(flashMode);
    }

    /**
     * Needs an open camera, unlike isTorchOn.
     */
    void setTorch(Camera camera, boolean on) {
        Camera.Parameters parameters = camera.getParameters();
        CameraConfigurationUtils.setFlashlight(parameters, on);
        camera.setParameters(parameters);
    }
}
