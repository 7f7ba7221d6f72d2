/*
 * Runs the camera's autofocus and hands out single preview frames. A frame asked for through
 * requestPreviewCallback is delivered only when the current focus attempt ends, through the
 * one-shot callback set in onAutoFocus. The focusing flag keeps at most one autoFocus call
 * outstanding, and the synchronized methods share it with the focus callback.
 */
package com.elvator.rmbread;

import android.content.Context;
import android.hardware.Camera;

final class AutoFocusManager implements Camera.AutoFocusCallback {
    /**
     * Set by requestPreviewCallback and cleared once the one-shot callback is installed, so each
     * request yields a single frame.
     */
    private boolean previewCallbackPending;
    private boolean focusing;
    private final CameraPreviewCallback previewCallback;
    private final Camera camera;

    AutoFocusManager(Context context, Camera camera, CameraPreviewCallback previewCallback) {
        previewCallbackPending = false;
        this.camera = camera;
        this.previewCallback = previewCallback;
        startAutoFocus();
    }

    public synchronized void refocus() {
        startAutoFocus();
    }

    public void requestPreviewCallback() {
        previewCallbackPending = true;
    }

    synchronized void startAutoFocus() {
        if (!focusing) {
            try {
                camera.autoFocus(this);
                focusing = true;
            } catch (RuntimeException re) {
                // A focus that cannot start counts as a failed one, so a requested frame still
                // comes; trying again at once would recurse for as long as the camera refuses.
                onAutoFocus(false, camera);
            }
        }
    }

    synchronized void cancelAutoFocus() {
        try {
            camera.cancelAutoFocus();
            focusing = false;
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        focusing = false;
        if (previewCallbackPending) {
            theCamera.setOneShotPreviewCallback(previewCallback);
            previewCallbackPending = false;
        }
    }
}
