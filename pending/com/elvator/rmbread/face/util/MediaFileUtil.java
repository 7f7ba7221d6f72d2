package com.elvator.rmbread.face.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Placeholder so that MainHelper builds before the "Home camera" issue brings the real
 * MediaFileUtil into the build. The real class, once built, replaces this one; then delete this
 * file.
 */
public class MediaFileUtil {
    public static String saveOcrBitmap(Context context, Bitmap bitmap, String fileName) {
        return null;
    }
}
