package com.elvator.rmbread.face;

import android.graphics.Bitmap;

/**
 * Placeholder so that MainHelper builds before the "Home camera" issue brings the real
 * CameraRecorder into the build. The real class, once built, replaces this one; then delete this
 * file.
 */
public class CameraRecorder {
    private static final CameraRecorder instance = new CameraRecorder();

    public static CameraRecorder getInstance() {
        return instance;
    }

    private boolean busy;

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isRecording() {
        return false;
    }

    public Bitmap compressToSize(Bitmap bitmap, int maxSize) {
        return null;
    }
}
