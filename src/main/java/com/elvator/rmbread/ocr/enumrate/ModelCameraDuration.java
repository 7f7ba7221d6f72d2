/*
 * Asks the legacy Camera API for each camera's mounting angle and returns the angles the preview
 * and the saved pictures must be turned by. All values start at 90, and each camera found
 * overwrites the slots of its facing, so the last camera of a facing wins.
 */
package com.elvator.rmbread.ocr.enumrate;

import android.hardware.Camera;

/**
 * How far this device's cameras turn their preview for a portrait screen: the rear camera by its
 * mounting angle, the front one by the same angle mirrored.
 */
public final class ModelCameraDuration {
    private ModelCameraDuration() {
    }

    /**
     * [0] for the rear camera, [1] for the front one, in degrees; [2] and [3] turn their pictures
     * and recordings upright the same way; 90 where there is no such camera.
     */
    public static int[] getPreviewDuration() {
        int[] degrees = {90, 90, 90, 90};
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                degrees[0] = degrees[2] = info.orientation;
            } else {
                // The front preview mirrors the angle: orientation 270 gives (360 - 270) % 360 =
                // 90, and 0 stays 0.
                degrees[1] = (360 - info.orientation) % 360;
                degrees[3] = info.orientation;
            }
        }
        return degrees;
    }
}
