/*
 * The caller owns the returned camera and must release it.
 */
package com.elvator.rmbread;

import android.hardware.Camera;

/**
 * Opens the camera that the capture screen starts on: the first rear camera, else camera 0.
 */
final class CameraOpener {
    private CameraOpener() {
    }

    /**
     * Null when the device has no camera.
     */
    static Camera open() {
        if (Camera.getNumberOfCameras() == 0) {
            return null;
        }
        Camera camera = Camera.open();
        // Camera.open() gives null when there is no back-facing camera, so camera 0 is opened
        // instead.
        return camera != null ? camera : Camera.open(0);
    }
}
