/*
 * Drives the shell's photo list against files registered in the media store: one JPEG and one MP4
 * are written to the camera folder and inserted into the image and video tables. The test checks
 * that both files are listed, and that in evaluation mode opening either one only speaks a notice.
 * It then checks that a full user picking the image starts an activity whose JSON params point at
 * a temporary OCR file, and that the search row filters by file name.
 */
package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.ListItem;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.CameraTest;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.ocr.entity.PhotoItems;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectFragmentTest extends CameraTest {
    /**
     * A file of the device's camera folder, known to the media store.
     */
    private File stored(Uri table, String name, String type) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The row's path, display name and MIME type are what a media query reads back, so the
        // table passed in lists the file under the given name.
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("mime_type", type);
        app.getContentResolver().insert(table, values);
        return file;
    }

    private static List<String> names(ShellActivity screen) {
        List<String> names = new ArrayList<>();
        for (ListItem item : screen.getListItems()) {
            // Every list item is cast to PhotoItems, so a row of any other type throws here; only
            // the file name of its image path is kept.
            names.add(new File(((PhotoItems) item).getImageUrl()).getName());
        }
        return names;
    }

    @Test
    public void aPickedImageIsRecognisedAndAVideoUnderstood() throws Exception {
        File photo = stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "海边.jpg", "image/jpeg");
        stored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "海浪.mp4", "video/mp4");
        HomeActivity home = openHome();
        ShellActivity more = openMore(home);
        open(more, R.string.all_photo);
        // The screen fills asynchronously, so the test waits for its two rows before reading the
        // search row's command.
        await(() -> more.getListItems().size() == 2);
        assertEquals("文件名搜索", row(more, R.string.photo_search).cmdStr);
        openAt(more, 1);
        assertEquals(List.of("海边.jpg", "海浪.mp4"), names(more));
        openAt(more, 0);
        openAt(more, 1);
        // In evaluation mode neither file opens; each attempt adds the same notice, so the last
        // two spoken texts are compared.
        assertEquals(List.of("正式版用户才可使用此功能！", "正式版用户才可使用此功能！"), spoken().subList(spoken().size() - 2, spoken().size()));

        setEvaluation(false);
        openAt(more, 0);
        settle();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        JSONObject params = JSON.parseObject(shadowOf(home).getNextStartedActivity().getStringExtra("params"));
        // Only the suffix of the temporary path in the JSON extra is checked; the picked original
        // must still exist afterwards.
        assertTrue(params.getString("url").endsWith("/ocr/ocr_temp.jpg"));
        assertTrue(photo.exists());

        more.back();
        idle();
        open(more, R.string.photo_search);
        // The typed text matches part of a file name, so only the video's name qualifies.
        type("浪");
        assertEquals(List.of("海浪.mp4"), names(more));
    }
}
