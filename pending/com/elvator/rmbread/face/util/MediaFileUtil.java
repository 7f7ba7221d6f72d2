package com.elvator.rmbread.face.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvator.rmbread.DMRMBApplication;

import java.io.File;

/**
 * Placeholder so that MainHelper and the video screens build before the "Home camera" issue brings
 * the real MediaFileUtil into the build. The real class, once built, replaces this one; then
 * delete this file.
 */
public class MediaFileUtil {
    public static String saveOcrBitmap(Context context, Bitmap bitmap, String fileName) {
        return null;
    }

    public static void scanMediaFile(Context context, String path) {
    }

    public static void renameVideo(Context context, File oldVideo, File newVideo) {
    }

    public static void openFileManager(Context context, String path) {
    }

    public static String getVideoTempDir() {
        return new File(DMRMBApplication.getInstance().getCacheDir(), "/videotemp").getAbsolutePath();
    }
}
