/*
 * Drives the video list screen, its root page, its search, all-videos and folder pages, and its
 * menus with the keys, and checks what it speaks and which screens it starts. Before each test, a
 * media store provider is set up for the "media" authority, and the stored helper inserts rows
 * that the all-videos and search pages read. Rows load off the main thread, so every step that
 * depends on a list first waits with awaitRows. The root page has four rows: search, all videos,
 * folders and, when there is history, the last video played. That fixed layout is why many tests
 * open row 3 or expect three rows once the history is gone.
 */
package com.elvator.rmbread.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;

import com.elvator.rmbread.MediaStoreProvider;
import com.elvator.rmbread.main.ToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MineVideosActivityTest extends VideoTest {
    private MineVideosActivity videos;

    @Before
    public void mediaStore() {
        bindSpeechApp();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * A video the media store knows, modified at the given second.
     */
    private File stored(String name, int durationMs, long modified) throws Exception {
        // The file exists and is known to the shadow player as well; the row gives the page its
        // name, length and modified time.
        File file = video("Movies", name, durationMs);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, modified);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private void start() {
        // Builds the screen fresh, so each test chooses when the media store is filled before it.
        videos = Robolectric.buildActivity(MineVideosActivity.class).setup().get();
        idle();
    }

    private void key(int keyCode) {
        pressKey(videos, keyCode);
    }

    /**
     * Moves the focus down to row and opens it.
     */
    private void open(int row) {
        // One press more than the row number, so focus starts before the first row and lands on
        // the row at index row.
        for (int i = 0; i <= row; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /**
     * Waits until the page shows count rows; they are loaded off the main thread.
     */
    private void awaitRows(int count) throws InterruptedException {
        // Compares with >= because a page can have more rows than the test needs.
        await(() -> videos.getListItems().size() >= count);
    }

    private Intent nextStarted() {
        return shadowOf(videos).getNextStartedActivity();
    }

    @Test
    public void toolsOpensTheRootWithTheCommandsAndThePlayHistory() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File a = video("Movies", "a.mp4", 120000);
        new PlayRecordHelper(app).saveRecord(a.getAbsolutePath(), 30000);
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // Moves down the tools screen until it speaks the entry for this screen, giving up after
        // 20 presses.
        for (int i = 0; i < 20 && !lastSpoken().startsWith("我的视频"); i++) {
            pressKey(tools, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        pressKey(tools, KeyEvent.KEYCODE_DPAD_CENTER);
        videos = started(tools, MineVideosActivity.class);
        awaitRows(4);
        // Plays 30 s of a 120 s video, so the history row shows 25% watched and a length of 2
        // minutes.
        assertTrue(spoken().contains("，选择一个视频，点击播放，右滑弹出操作菜单。"));
        open(3);
        assertEquals(List.of("搜索视频", "全部视频", "视频目录", "a.mp4，已观看：25% ，总时长：2分钟"),
                spoken().subList(spoken().size() - 4, spoken().size()));
        Intent play = nextStarted();
        assertEquals(IjkPlayerActivity.class.getName(), play.getComponent().getClassName());
        // History opens the video as a one-entry playlist at index 0.
        assertEquals(0, play.getIntExtra("playlistPos", -1));
    }

    @Test
    public void searchFindsVideosByNameOrSaysThereAreNone() throws Exception {
        stored("旅行.mp4", 60000, 1000);
        stored("海边.mp4", 60000, 2000);
        start();
        // Row 0 of the root page asks for search text; results load off the main thread.
        open(0);
        type("旅行");
        awaitRows(1);
        open(0);
        assertTrue(lastSpoken().startsWith("旅行.mp4，时长：1分钟，"));
        assertEquals(IjkPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());

        key(KeyEvent.KEYCODE_BACK);
        open(0);
        type("森林");
        // With no match the page stays on level 1 rather than opening a result list.
        awaitSpoken("搜索不到相关视频");
        assertEquals(1, videos.mCurrentLevel);
    }

    @Test
    public void allVideosAreListedNewestFirst() throws Exception {
        stored("旧.mp4", 60000, 1000);
        // Modified at 2000 rather than 1000, so the "new" file is listed first.
        stored("新.mp4", 60000, 2000);
        start();
        open(1);
        awaitRows(2);
        open(0);
        assertTrue(lastSpoken().startsWith("新.mp4，"));
    }

    @Test
    public void theVideoMenuSharesTheFileThroughTheFileProvider() throws Exception {
        // FileProvider keeps the roots it first read for good, and each test has a storage of its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        stored("a.mp4", 60000, 1000);
        start();
        open(1);
        awaitRows(1);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The delete key on a video row opens its menu, and row 5 shares the file.
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("视频操作菜单", lastSpoken());
        open(5);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI uses the app's file provider authority and points at the file's path
        // under the storage root.
        assertEquals("com.elvator.rmbread.fileprovider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/Movies/a.mp4"));
    }

    @Test
    public void renamingFromTheVideoMenuMovesTheHistoryWithTheFile() throws Exception {
        File a = stored("a.mp4", 120000, 1000);
        new PlayRecordHelper(app).saveRecord(a.getAbsolutePath(), 30000);
        start();
        awaitRows(4);
        open(1);
        awaitRows(1);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DEL);
        // Row 3 of the video menu renames; going back to the root then shows the history row under
        // the new name.
        open(3);
        type("旅行");
        assertEquals("重命名成功", lastSpoken());
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        awaitRows(4);
        open(3);
        assertTrue(lastSpoken().startsWith("旅行.mp4，"));
    }

    @Test
    public void foldersListTheirVideosAndAManualPickPlaysTheFileChosen() throws Exception {
        stored("a.mp4", 60000, 1000);
        // b.mp4 is on disk but not in the media store, so seeing it in the folder proves the
        // folder list is read from the file system.
        video("Movies", "b.mp4", 60000);
        start();
        open(2);
        awaitRows(2);
        open(1);
        assertEquals(List.of("Movies", "视频列表界面"), spoken().subList(spoken().size() - 2, spoken().size()));
        awaitRows(2);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(lastSpoken().startsWith("b.mp4，"));

        key(KeyEvent.KEYCODE_BACK);
        // Row 0 of the folder page starts the file explorer, and its result is the path to play.
        open(0);
        Intent pick = nextStarted();
        assertEquals(FileExplorer.class.getName(), pick.getComponent().getClassName());
        File chosen = new File(app.getFilesDir(), "c.mp4");
        // The chosen file is never created; the screen only passes its path and name on to the
        // player.
        shadowOf(videos).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("FilePathName", chosen.getPath()));
        Intent play = nextStarted();
        assertEquals(chosen.getPath(), play.getStringExtra("videoPath"));
        assertEquals("c.mp4", play.getStringExtra("videoTitle"));
    }

    /**
     * Opens the root with the history of a.mp4 at 30 s, and the history menu of its row.
     */
    private File historyMenu() throws Exception {
        // a.mp4 is not put in the media store, so the history row is the only place it shows.
        File a = video("Movies", "a.mp4", 120000);
        new PlayRecordHelper(app).saveRecord(a.getAbsolutePath(), 30000);
        start();
        awaitRows(4);
        // Four presses land on row 3, the history row, where the delete key opens the history
        // menu.
        for (int i = 0; i < 4; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("播放历史操作菜单", lastSpoken());
        return a;
    }

    @Test
    public void renamingFromTheHistoryMenuMovesTheRecordWithTheFile() throws Exception {
        File a = historyMenu();
        // Row 3 renames; the prompt shows the current name without its extension.
        open(3);
        assertEquals("请输入视频名称，当前内容：a", lastSpoken());
        type("旅行");
        assertEquals("重命名成功", lastSpoken());
        File renamed = new File(a.getParent(), "旅行.mp4");
        assertTrue(renamed.exists());
        assertFalse(a.exists());
        PlayRecordHelper history = new PlayRecordHelper(app);
        // The saved 30 s position moves to the new path, and the old path has no record left.
        assertEquals(30000, history.getDurationByUri(renamed.getAbsolutePath()));
        assertEquals(-1, history.getDurationByUri(a.getAbsolutePath()));
    }

    @Test
    public void deletingTheHistoryAndTheFile() throws Exception {
        File a = historyMenu();
        // Row 7 deletes the file and its record after a confirming swipe, leaving only the three
        // fixed rows.
        open(7);
        answer(true);
        assertEquals("删除成功", lastSpoken());
        assertFalse(a.exists());
        assertEquals(-1, new PlayRecordHelper(app).getDurationByUri(a.getAbsolutePath()));
        assertEquals(3, videos.getListItems().size());
    }

    @Test
    public void clearingEmptiesTheHistory() throws Exception {
        historyMenu();
        // Row 8 clears the whole history after a confirming swipe.
        open(8);
        answer(true);
        assertEquals("清空成功", lastSpoken());
        assertEquals(3, videos.getListItems().size());
        try (Cursor records = new PlayRecordHelper(app).queryAllRecords()) {
            assertEquals(0, records.getCount());
        }
    }

    @Test
    public void aHistoryRowWhoseFileIsGoneIsCleared() throws Exception {
        // A record whose file never existed; opening its row drops the record and the row.
        new PlayRecordHelper(app).saveRecord("/sdcard/gone.mp4", 1000);
        start();
        awaitRows(4);
        open(3);
        assertEquals("源文件不存在，记录已被清除", lastSpoken());
        assertEquals(-1, new PlayRecordHelper(app).getDurationByUri("/sdcard/gone.mp4"));
        assertEquals(3, videos.getListItems().size());
    }
}
