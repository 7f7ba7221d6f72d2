package com.elvator.rmbread.main;

import android.content.Context;

import com.elvator.common.TouchFormActivity;
import com.elvator.rmbread.ocr.entity.VideoInfo;

import java.util.List;

/**
 * Placeholder so that MainHelper and FaceDetectActivity build before the "Album" issue brings the
 * real PhotosActivity into the build. The real class, once built, replaces this one; then delete
 * this file.
 */
public class PhotosActivity extends TouchFormActivity {
    public boolean isTabChecked(int i) {
        return false;
    }

    public static void launchVideoPlayer(Context context, List<VideoInfo> videoInfos, VideoInfo videoInfo) {
    }
}
