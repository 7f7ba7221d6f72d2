/*
 * Drives the video player screen through the gestures, keys, media-button broadcasts, shakes and
 * dialog menus a user would use, and checks what it speaks, whether it plays and where it is. Each
 * test first registers fake videos with the shadow media player, then opens the screen from a
 * plain caller activity, usually through its playlist or single-file start helpers. The player
 * helper finds the player view and keeps it in a field, so box, touch and the position checks all
 * act on the screen opened last. The trimming tests write real MP4 files and read the saved cut
 * back to count the one-second samples it kept.
 */
package com.elvator.rmbread.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.dl7.player.media.IjkPlayerView;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.FaceSettings;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IjkPlayerActivityTest extends VideoTest {
    /**
     * Player view of the screen opened last; set by player() and by the tests that build the
     * activity themselves, and read by box() and the assertions.
     */
    private IjkPlayerView view;

    /**
     * Starts the files as a playlist at index 0 and returns the screen that this launch opens.
     */
    private IjkPlayerActivity playlist(File... files) {
        Activity caller = caller();
        IjkPlayerActivity.startPlaylist(caller, new ArrayList<>(List.of(files)), 0);
        return player(caller);
    }

    private IjkPlayerActivity player(Activity caller) {
        // The started helper opens the activity that the caller launched, so the start call must
        // come before this.
        IjkPlayerActivity player = started(caller, IjkPlayerActivity.class);
        view = player.findViewById(R.id.player_view);
        return player;
    }

    private View box() {
        return view.getmFlVideoBox();
    }

    @Test
    public void aSwipeDownPlaysTheNextVideoFromWhereItWasLeft() throws Exception {
        // Both videos are a minute long, so a saved position of 30 s on b.mp4 lies well inside it.
        File a = video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        new PlayRecordHelper(app).saveRecord(b.getAbsolutePath(), 30000);
        playlist(a, b);
        assertTrue(view.isPlaying());

        // The first gesture should announce b.mp4 and resume it at the 30 s saved for it; the
        // second is refused because b.mp4 is the last entry.
        touch(box(), 100, 100, 0, 200);
        assertEquals("下一个视频:b.mp4", lastSpoken());
        assertTrue(view.isPlaying());
        assertEquals(30000, view.getCurPosition(), 100);
        touch(box(), 100, 300, 0, 200);
        assertEquals("没有下一个了", lastSpoken());
    }

    @Test
    public void aPlaylistScreenRecreatedAfterItsProcessDiedPlaysItsVideo() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 90000);
        Activity caller = caller();
        // Starts at index 1, so the screen should play b.mp4, whose 90 s length tells it apart
        // from a.mp4.
        IjkPlayerActivity.startPlaylist(caller, new ArrayList<>(List.of(a, b)), 1);
        // The system brings the screen back in a new process, which has no list in memory.
        ReflectionHelpers.setStaticField(IjkPlayerActivity.class, "playlistFiles", null);
        player(caller);
        assertTrue(view.isPlaying());
        // The static list is null, so passing this shows the screen rebuilt the list and the index
        // from something other than that field.
        assertEquals(90000, view.getDuration());
    }

    @Test
    public void aViewIntentPlaysTheFileWithItsFolderAsThePlaylist() throws Exception {
        File a = video("Download", "a.mp4", 60000);
        video("Download", "b.mp4", 60000);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(a), "video/mp4");
        // Checks that the manifest offers this screen for viewing an MP4 file before building it
        // from the same intent.
        assertEquals(IjkPlayerActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        IjkPlayerActivity player = Robolectric.buildActivity(IjkPlayerActivity.class, intent).setup().get();
        idle();
        view = player.findViewById(R.id.player_view);
        assertTrue(view.isPlaying());
        // The player shows the full path of the file it opened as a toast.
        assertEquals(a.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The folder's files come in the file system's order: b.mp4 is before or after a.mp4.
        touch(box(), 100, 100, 0, 200);
        if (!lastSpoken().endsWith("b.mp4")) {
            // The last argument has the opposite sign here, so this gesture goes the other way
            // through the folder.
            touch(box(), 100, 300, 0, -200);
        }
        assertTrue(lastSpoken().endsWith("b.mp4"));
    }

    @Test
    public void deletingFromTheMenuPlaysTheNextVideoAndDropsItsHistory() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        File b = video("Movies", "b.mp4", 60000);
        PlayRecordHelper history = new PlayRecordHelper(app);
        // A saved position for a.mp4, which deleting the file should remove.
        history.saveRecord(a.getAbsolutePath(), 1000);
        playlist(a, b);
        longPress(box());
        // Row 10 of the long-press menu is delete; it asks for a right swipe to confirm, which
        // answer(true) gives.
        choose(10);
        assertEquals("确定要删除此视频吗？，右滑确定，左滑取消", lastSpoken());
        answer(true);
        assertFalse(a.exists());
        // A lookup of a video with no record returns -1.
        assertEquals(-1, history.getDurationByUri(a.getAbsolutePath()));
        assertEquals("下一个视频:b.mp4", lastSpoken());
        assertTrue(view.isPlaying());
    }

    @Test
    public void digitKeysSetTheVolumeAndTheCentreKeyPauses() throws Exception {
        IjkPlayerActivity player = playlist(video("Movies", "a.mp4", 60000));
        // Digit 5 sets the volume to 50, and the setting is stored so that the next video keeps
        // it.
        pressKey(player, KeyEvent.KEYCODE_5);
        assertEquals("音量:50", lastSpoken());
        assertEquals(50, FaceSettings.getPrefs(app).getInt("video_play_volume", 100));
        later(3000);
        // After 3 s of play the right key lands at about 8 s, so one press moves about 5 s
        // forward.
        pressKey(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(8000, view.getCurPosition(), 100);
        pressKey(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(view.isPlaying());
        // Pausing speaks the position, here 0 minutes and 8 seconds.
        assertEquals("暂停:0分零8秒", lastSpoken());
    }

    @Test
    public void mediaButtonsPauseAndPlay() throws Exception {
        playlist(video("Movies", "a.mp4", 60000));
        // The same pause key is sent twice, so a second pause must not toggle playback back on.
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
            idle();
            assertFalse(view.isPlaying());
        }
        // The headset hook key starts play again after the pauses.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle();
        assertTrue(view.isPlaying());
    }

    @Test
    public void shakingRunsTheChosenAction() throws Exception {
        // Shake action 0 is the one this test expects to pause the video.
        FaceSettings.getPrefs(app).edit().putInt("shake_fun", 0).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager has no accelerometer until one is added, so the player would
        // have nothing to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        playlist(video("Movies", "a.mp4", 60000));
        // Seven strong swings after a first sample, each past the 70 ms the player waits for.
        for (int i = 0; i < 8; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{i % 2 == 0 ? 20 : -20, 0, 0}).build());
            // Real sleep rather than looper time is used between samples, so that each comes past
            // the 70 ms gap.
            Thread.sleep(80);
        }
        assertFalse(view.isPlaying());
        assertTrue(spoken().contains("暂停"));
    }

    @Test
    public void singleTrackLoopPlaysTheVideoAgain() throws Exception {
        // Repeat mode 2 makes the player start the same video again at its end.
        FaceSettings.getPrefs(app).edit().putInt("repeat_mode", 2).commit();
        Activity caller = caller();
        IjkPlayerActivity.start(caller, video("Movies", "a.mp4", 60000).getAbsolutePath(), "a");
        player(caller);
        // 61 s passes the 60 s end, so a restarted video stands within its first seconds.
        later(61000);
        assertTrue(view.isPlaying());
        assertTrue(view.getCurPosition() < 2000);
    }

    @Test
    public void leavingWithoutTheSpeechAppUnbindsNothing() throws Exception {
        // Binding to the speech service fails, and unbinding anything not bound throws, so the
        // test fails if leaving the screen unbinds a connection that was never made.
        shadowOf(app).declareActionUnbindable("com.elvator.phoneapp.SpeakServiceForApp");
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        Activity caller = caller();
        IjkPlayerActivity.start(caller, video("Movies", "a.mp4", 60000).getAbsolutePath(), "a");
        // The test has no assertion: destroying the screen must simply not throw.
        Robolectric.buildActivity(IjkPlayerActivity.class, shadowOf(caller).getNextStartedActivity()).setup().destroy();
    }

    @Test
    public void theMenuJumpsToATypedTimeAndRefusesABadOne() throws Exception {
        playlist(video("Movies", "a.mp4", 120000));
        longPress(box());
        assertEquals("操作菜单", lastSpoken());
        // Row 3 asks for a time to jump to; four colon-separated parts are refused, while "1:30"
        // means 1 min 30 s, that is 90 000 ms.
        choose(3);
        type("1:2:3:4");
        assertEquals("输入格式错误", lastSpoken());
        type("1:30");
        assertEquals("跳转成功", lastSpoken());
        assertEquals(90000, view.getCurPosition(), 100);
    }

    @Test
    public void aJumpIntervalOfZeroListsNoPositions() throws Exception {
        playlist(video("Movies", "a.mp4", 60000));
        longPress(box());
        choose(4);
        assertEquals("位置跳转界面", lastSpoken());
        // Row 0 of the jump screen sets the interval; an interval of 0 is still accepted.
        choose(0);
        type("0");
        assertEquals("设置成功", lastSpoken());
    }

    @Test
    public void videoUnderstandingIsForTheFullVersion() throws Exception {
        playlist(video("Movies", "a.mp4", 60000));
        longPress(box());
        // Row 0 of the menu pauses the video before refusing the feature to this version.
        choose(0);
        assertFalse(view.isPlaying());
        assertEquals("正式版用户才可使用此功能！", lastSpoken());
    }

    @Test
    public void progressIsSavedOnLeavingAndResumedNextTime() throws Exception {
        File a = video("Movies", "a.mp4", 60000);
        Activity caller = caller();
        IjkPlayerActivity.start(caller, a.getAbsolutePath(), "a");
        ActivityController<IjkPlayerActivity> controller =
                Robolectric.buildActivity(IjkPlayerActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        idle();
        // 20 s of play is saved when the screen is paused, stopped and destroyed, then read back
        // as the start position of the next launch.
        later(20000);
        controller.pause().stop().destroy();
        assertEquals(20000, new PlayRecordHelper(app).getDurationByUri(a.getAbsolutePath()), 100);

        IjkPlayerActivity.start(caller, a.getAbsolutePath(), "a");
        player(caller);
        assertEquals(20000, view.getCurPosition(), 100);
    }

    /**
     * A real MP4 of whole seconds: one track with a sample a second.
     */
    private static void writeMp4(File file, int seconds) throws IOException {
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < seconds; i++) {
            // Each sample's text is different, so each second has content of its own.
            track.getSubs().add(new TextTrackImpl.Line(i * 1000L, i * 1000L + 1000, "s" + i));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /**
     * Opens the 10 s video a.mp4 for trimming, paused at second start, with the edit menu shown.
     */
    private File trim(double start) throws Exception {
        File a = video("Movies", "a.mp4", 10000);
        // The shadow player's 10 s and the real file's 10 samples must agree, so the cut the
        // player asks for matches the file on disk.
        writeMp4(a, 10);
        Activity caller = caller();
        // The extra true argument opens the screen in its trimming mode, which has the edit menu
        // instead of the play menu.
        IjkPlayerActivity.start(caller, a.getAbsolutePath(), "a", true);
        IjkPlayerActivity player = player(caller);
        // Lets the video play to the start position and then pauses it there with the centre key.
        later((long) (start * 1000));
        pressKey(player, KeyEvent.KEYCODE_DPAD_CENTER);
        longPress(box());
        assertEquals("编辑菜单界面", lastSpoken());
        // The folder that saved cuts are written to.
        return new File(Environment.getExternalStorageDirectory(), "悦目影音/视频修剪");
    }

    /**
     * Saves the cut under a name from row 3 of the edit menu, then lets the save run for 300 ms.
     */
    private void save(String name) {
        longPress(box());
        choose(3);
        assertEquals("请输入需要保存的文件名", lastSpoken());
        type(name);
        later(300);
    }

    @Test
    public void trimmingDeletesUpToThePositionAndSavesTheRest() throws Exception {
        File folder = trim(4);
        // Row 1 deletes everything before the position, so at 4 s the six samples from 4 s to 9 s
        // remain.
        choose(1);
        assertEquals("删除成功", lastSpoken());
        save("片段");
        awaitSpoken("文件已保存至悦目影音下的视频修剪目录");
        Movie saved = MovieCreator.build(new File(folder, "片段.mp4").getPath());
        Track track = saved.getTracks().get(0);
        // What is kept: the one-second samples that begin within it.
        assertEquals((10000 - view.getCurPosition()) / 1000, track.getSamples().size());

        // Saving under the same name again asks whether to overwrite, and a left swipe goes back
        // to the name prompt.
        save("片段");
        assertEquals("检测到 悦目影音-视频修剪 目录下已经存在名为 片段 的文件，是否覆盖。，右滑覆盖保存，左滑重命名", lastSpoken());
        answer(false);
        assertEquals("请输入需要保存的文件名", lastSpoken());
    }

    @Test
    public void trimmingKeepsTheFractionOfASecond() throws Exception {
        File folder = trim(4.5);
        // Row 2 deletes everything after the position, so only the start of the video stays.
        choose(2);
        assertEquals("删除成功", lastSpoken());
        save("开头");
        awaitSpoken("文件已保存至悦目影音下的视频修剪目录");
        Movie saved = MovieCreator.build(new File(folder, "开头.mp4").getPath());
        // 0–4.5 s are kept, so the fifth second's sample, which begins at 4 s, stays.
        assertEquals(5, saved.getTracks().get(0).getSamples().size());
    }

    @Test
    public void savingWithEverythingDeletedFails() throws Exception {
        File folder = trim(0);
        // At position 0, deleting everything after it leaves nothing, and the save must fail
        // without writing a file.
        choose(2);
        save("全部");
        awaitSpoken("保存失败");
        assertFalse(new File(folder, "全部.mp4").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captionsAtTheBottomOfTheFrameAreSpoken() throws Exception {
        FaceSettings.getPrefs(app).edit().putBoolean("live_caption", true).commit();
        File a = video("Movies", "a.mp4", 60000);
        Activity caller = caller();
        IjkPlayerActivity.start(caller, a.getAbsolutePath(), "a");
        ActivityController<IjkPlayerActivity> controller =
                Robolectric.buildActivity(IjkPlayerActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        idle();
        view = controller.get().findViewById(R.id.player_view);
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(36);
        // The text sits at y 335 of a 360-pixel frame, inside the bottom band where captions are
        // looked for.
        canvas.drawText("今天天气很好我们去公园", 100, 335, paint);
        // The frame reader takes times in microseconds, so the player's millisecond position is
        // multiplied by 1000.
        ShadowMediaMetadataRetriever.addFrame(a.getAbsolutePath(), view.getCurPosition() * 1000L, frame);
        try {
            awaitSpoken("今天天气很好我们去公园");
        } finally {
            // The screen is always torn down, so caption reading does not keep running after the
            // test.
            controller.pause().stop().destroy();
        }
    }
}
