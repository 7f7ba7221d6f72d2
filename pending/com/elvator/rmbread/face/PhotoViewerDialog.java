package com.elvator.rmbread.face;

import android.app.Dialog;
import android.content.Context;

import com.elvator.rmbread.ocr.entity.PhotoInfo;

import java.util.List;

/**
 * Placeholder so that FaceDetectActivity builds before the "Album" issue brings the real
 * PhotoViewerDialog into the build. It only shows itself. The real class, once built, replaces
 * this one; then delete this file.
 */
public class PhotoViewerDialog extends Dialog {
    public interface PhotoViewerListener {
        void onDismissed();

        void onPhotoDeleted(PhotoInfo photoInfo);
    }

    private PhotoViewerDialog(Context context) {
        super(context);
    }

    public static void show2(Context context, int position, List<PhotoInfo> items, PhotoViewerListener listener) {
        new PhotoViewerDialog(context).show();
    }
}
