/*
 * A base for album tests that sets up an empty media store and album folder on mounted storage
 * with free space before each test. Photos and videos are added as real files plus media rows, and
 * each row carries the app's JSON for its item. The swipe and pageShown helpers advance time and
 * draw frames, because a pager only scrolls and loads its pages while its window is drawn.
 */
package com.elvator.rmbread.main;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.support.v4.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.elvator.rmbread.MediaStoreProvider;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.ocr.entity.PhotoInfo;
import com.elvator.rmbread.ocr.entity.VideoInfo;
import com.elvator.rmbread.video.VideoTest;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

/**
 * The album's photos and videos as the device keeps them: files in the app's album folder and
 * rows of the device's media store that hold the app's JSON of them.
 */
public abstract class AlbumTest extends VideoTest {
    /**
     * An empty media store and album folder on a mounted storage with room. The storage stays
     * where the app first found it, as on a device (Robolectric moves it for each test, while the
     * app and FileProvider keep the first one they saw).
     */
    @Before
    public void mediaStore() {
        bindSpeechApp();
        // The fake media store is registered under the "media" authority, so queries on the
        // MediaStore URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File album = new File(MediaFileUtil.getAlbumDir());
        // The storage root is two folders above the album folder, so the album folder always lies
        // inside the mounted storage.
        ShadowEnvironment.setExternalStorageDirectory(album.getParentFile().getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for the storage root so that the app finds free space there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // Putting an empty map in FileProvider's static cache makes it read its paths again
        // against this test's storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        for (File file : album.listFiles()) {
            file.delete();
        }
    }

    /**
     * A swipe by dx across the pager of a photo viewer, then the screen's frames until the page
     * has settled: a pager scrolls as its window is drawn.
     */
    protected static void swipe(View pager, float dx) {
        // The swipe starts at x 280 when moving left and at x 40 when moving right, so a 240-pixel
        // swipe stays on the pager, for example 280 down to 40.
        touch(pager, dx < 0 ? 280 : 40, 200, dx, 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888));
        // The loop covers 40 frames at 16 ms each, about 640 ms, long enough for the page to
        // settle.
        for (int frame = 0; frame < 40; frame++) {
            later(16);
            pager.getRootView().draw(canvas);
        }
    }

    /**
     * The page a photo viewer's pager shows, once its photo has loaded: the loader hands photos
     * over in batches, a moment apart.
     */
    protected static View pageShown(ViewGroup pager) throws InterruptedException {
        // A one-element array lets the lambda hand the found view back to this method.
        View[] shown = new View[1];
        await(() -> {
            later(50);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                // The page in view is the child whose left edge equals the pager's scroll offset,
                // and it counts only once its drawable has loaded.
                if (child.getLeft() == pager.getScrollX() && ((ImageView) child).getDrawable() != null) {
                    shown[0] = child;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /**
     * A photo the camera took minutesAgo: a JPEG in the album folder, all of one colour, and its
     * row, whose id the result takes.
     */
    protected PhotoInfo photo(String name, int colour, int minutesAgo) throws IOException {
        File file = new File(MediaFileUtil.getAlbumDir(), name + ".jpg");
        // The 480x160 size matches the resolution stored in the JSON below, so the menu's
        // dimension row can be checked against it.
        Bitmap bitmap = Bitmap.createBitmap(480, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        PhotoInfo info = new PhotoInfo();
        info.setTitle(name);
        info.setUrl(file.getAbsolutePath());
        info.setSize(file.length());
        info.setResolving_power("480x160");
        info.setQuality("高");
        info.setAddress("北京市");
        // The long constant keeps the minutes-to-milliseconds product out of int overflow.
        info.setCdate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        Uri row = record(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", file, info.getCdate(), JSON.toJSONString(info));
        // The id is the last segment of the inserted row's URI.
        info.setId((int) ContentUris.parseId(row));
        return info;
    }

    /**
     * A video of durationMs the camera recorded minutesAgo, in the album folder, and its row.
     */
    protected VideoInfo albumVideo(String name, int durationMs, int minutesAgo) throws IOException {
        File file = new File(MediaFileUtil.getAlbumDir(), name + ".mp4");
        Files.write(file.toPath(), new byte[1024]);
        playable(file, durationMs);
        VideoInfo info = new VideoInfo();
        info.setTitle(name);
        info.setUrl(file.getAbsolutePath());
        info.setDuration(durationMs);
        info.setCdate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        record(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", file, info.getCdate(), JSON.toJSONString(info));
        return info;
    }

    /**
     * The media row of a file added at the given time, holding the app's JSON of it.
     */
    protected Uri record(Uri table, String mime, File file, Date added, String json) {
        ContentValues values = new ContentValues();
        // DATE_ADDED is in seconds, so the milliseconds are divided by 1000, for example
        // 1700000000000 becomes 1700000000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, added.getTime() / 1000);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // The same JSON goes into both DESCRIPTION and PICASA_ID, and PhotosActivityTest reads it
        // back from DESCRIPTION.
        values.put(MediaStore.Images.Media.DESCRIPTION, json);
        values.put(MediaStore.Images.Media.PICASA_ID, json);
        return app.getContentResolver().insert(table, values);
    }
}
