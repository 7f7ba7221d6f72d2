/*
 * Checks the duration text, the copying of a content URI with no file behind it into the cache,
 * and the caption text similarity score.
 */
package com.elvator.rmbread.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.elvator.rmbread.AppTest;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

public class VideoFileUtilsTest extends AppTest {

    @Test
    public void durationsLeaveOutZeroParts() {
        // 3 723 000 ms is 1 h 2 min 3 s; at 3 603 000 ms the zero minutes are left out; 999 ms has
        // no whole second, so nothing is left.
        assertEquals("1小时2分钟3秒", VideoFileUtils.formatDuration(3723000));
        assertEquals("1小时3秒", VideoFileUtils.formatDuration(3603000));
        assertEquals("", VideoFileUtils.formatDuration(999));
    }

    @Test
    public void aContentUriWithoutAFileIsCopiedIntoTheCache() throws Exception {
        Uri uri = Uri.parse("content://com.example.videos/media/clip.mp4");
        // The resolver returns these 3 bytes for the URI, which names no file on disk.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        File copy = new File(VideoFileUtils.getPathFromUri(app, uri));
        // The copy is named after the last segment of the URI.
        assertEquals(new File(VideoFileUtils.getCacheDirPath(), "video_cache/clip.mp4"), copy);
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);
    }

    @Test
    public void captionsDifferByTheirShareOfEdits() {
        TextSimilarity similarity = new TextSimilarity();
        assertEquals(1f, similarity.similarity("今天天气很好", "今天天气很好"), 0.001f);
        // The results agree with one minus edits over the longer length: "abc" to "abd" is 1 edit
        // in 3, giving 2/3; the two Chinese strings need 3 edits over 3 characters, giving 0.
        assertEquals(2 / 3f, similarity.similarity("abc", "abd"), 0.001f);
        assertEquals(0f, similarity.similarity("你好", "再见了"), 0.001f);
    }
}
