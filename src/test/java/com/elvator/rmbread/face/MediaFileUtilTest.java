/*
 * Saves three photos and three videos within one second and checks that all six get distinct names
 * in the album folder. Each name follows the same date-and-time pattern, and only the run of 1s
 * after the seconds can tell apart the names of one second. The photos' media rows are then read
 * back to check that each row's title matches its own file.
 */
package com.elvator.rmbread.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.elvator.rmbread.face.util.MediaFileUtil;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MediaFileUtilTest extends CameraTest {
    /**
     * Three of each are saved within a second, so at least two share the time in their names.
     */
    @Test
    public void photosAndVideosOfOneSecondGetNamesOfTheirOwn() throws IOException {
        // A set counts distinct paths, so if a save reused a name the size check would fall below
        // 6.
        Set<String> saved = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            saved.add(MediaFileUtil.savePhoto(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), ""));
            // Only a path is handed out for videos, so the file is created here, and createNewFile
            // returns false if a path was given twice.
            String video = MediaFileUtil.newVideoPath();
            assertTrue(new File(video).createNewFile());
            saved.add(video);
        }
        assertEquals(6, saved.size());
        for (String path : saved) {
            File file = new File(path);
            assertEquals(MediaFileUtil.getAlbumDir(), file.getParent());
            // After the seconds the pattern allows any run of the digit 1, and that run is the
            // only part that can differ between names of one second.
            assertTrue(file.getName(), file.getName().matches("(照片|录像)\\d{4}年\\d\\d月\\d\\d日\\d\\d时\\d\\d分\\d\\d秒1*\\.(jpg|mp4)"));
        }
        // Each photo's media row is titled with its own file's name.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Only the photos were recorded in the images table, so it holds three rows and the
            // videos add none.
            assertEquals(3, rows.getCount());
            while (rows.moveToNext()) {
                String name = new File(rows.getString(rows.getColumnIndex(MediaStore.Images.Media.DATA))).getName();
                assertEquals(name, MediaFileUtil.findPhotoInfo(rows).getTitle() + ".jpg");
            }
        }
    }
}
