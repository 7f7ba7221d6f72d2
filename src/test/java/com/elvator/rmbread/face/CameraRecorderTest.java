/*
 * Drives the CameraRecorder singleton through open, preview, start, pause, resume and stop, while
 * segment writes each segment's file into the video temp directory. Stopping joins the segments
 * into one MP4 in the album, adds a row to the media store and speaks the outcome. When the
 * recorder's stop throws, nothing is saved and the recorder still ends up stopped.
 */
package com.elvator.rmbread.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.ocr.entity.VideoInfo;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.List;

public class CameraRecorderTest extends CameraTest {
    /**
     * Start, pause after 3 s, resume, stop: the two segments are one video in the album.
     */
    @Test
    public void aRecordingsSegmentsAreJoinedIntoOneVideoInTheAlbum() throws Exception {
        CameraRecorder recorder = CameraRecorder.getInstance();
        SurfaceHolder holder = new SurfaceView(app).getHolder();
        recorder.openCamera();
        recorder.startPreview(holder, app);
        recorder.toggleRecording(holder);
        // The first segment: 100 frames in 0.dmmp4.
        segment(0, 100);
        // Three seconds on the clock make the pause prompt say 3秒.
        later(3000);
        recorder.toggleRecording(holder);
        assertTrue(recorder.isPaused());
        later(3000);
        recorder.toggleRecording(holder);
        // The second segment, written after resuming, has 50 frames, so the joined video holds 100
        // + 50 = 150 samples.
        segment(1, 50);
        String path = recorder.stopRecording(false);

        assertEquals(List.of("开始录像！", "录像已暂停, 3秒", "继续录像！", "录像保存成功"), spoken());
        assertEquals(MediaFileUtil.getAlbumDir(), new File(path).getParent());
        assertTrue(new File(path).getName().matches("录像.*秒\\.mp4"));
        assertEquals(150 * 1024, MovieCreator.build(path).getTracks().get(0).getSamples().size() * 1024);
        // The first temp segment is gone once the segments are joined.
        assertFalse(new File(MediaFileUtil.getVideoTempDir(), "0.dmmp4").exists());
        // The video row is read through the video URI from MediaStoreProvider, which CameraTest
        // installs for every camera test.
        try (Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(path, row.getString(row.getColumnIndex("_data")));
            // The row's description holds the video's info as JSON, whose url is the file's path.
            assertEquals(path, JSON.parseObject(row.getString(row.getColumnIndex("description")), VideoInfo.class).getUrl());
        }
        assertFalse(recorder.isRecording());
        // Once the recorder has stopped, a second stop has nothing to save and returns null.
        assertNull(recorder.stopRecording(false));
    }

    /**
     * A device's recorder stopped before it has had any valid data: its stop throws, as
     * MediaRecorder.stop says it does.
     */
    @Implements(MediaRecorder.class)
    public static class EmptyRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = EmptyRecorder.class)
    public void aRecordingStoppedAsItStartsIsReleasedAndNotSaved() {
        CameraRecorder recorder = CameraRecorder.getInstance();
        SurfaceHolder holder = new SurfaceView(app).getHolder();
        recorder.openCamera();
        recorder.startPreview(holder, app);
        recorder.toggleRecording(holder);
        assertTrue(recorder.isRecording());

        // stop throws, yet stopRecording returns null instead of passing the exception on, and the
        // failure is spoken.
        assertNull(recorder.stopRecording(false));
        assertEquals(List.of("开始录像！", "录像保存失败"), spoken());
        assertFalse(recorder.isRecording());
        // No segment was written in this test, and no temp segment is left.
        assertFalse(new File(MediaFileUtil.getVideoTempDir(), "0.dmmp4").exists());
    }
}
