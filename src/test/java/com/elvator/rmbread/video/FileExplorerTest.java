/*
 * Walks FileExplorer with the D-pad from the list of storage roots into folders and picks a file,
 * checking what it speaks at each step and the result it returns. Back from the first list must
 * cancel.
 */
package com.elvator.rmbread.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import app.storage.StorageUtils;

public class FileExplorerTest extends VideoTest {
    private FileExplorer explorer;

    private void open(int row) {
        // row + 1 down presses and then center, so row 0 takes a single press.
        for (int i = 0; i <= row; i++) {
            pressKey(explorer, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        pressKey(explorer, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void browsesFromTheStorageRootsToAChosenVideo() throws Exception {
        bindSpeechApp();
        File root = new File(StorageUtils.getStoragePaths(app, false)[0]);
        // The first storage path gets two folders, a text file and a clip inside Movies.
        new File(root, "Movies").mkdirs();
        new File(root, "empty").mkdirs();
        new File(root, "notes.txt").createNewFile();
        File clip = new File(root, "Movies/clip.mp4");
        clip.createNewFile();
        explorer = Robolectric.buildActivity(FileExplorer.class, new Intent(app, FileExplorer.class)).setup().get();
        assertEquals("文件选择界面", lastSpoken());

        open(0);
        assertEquals(List.of("存储卡1", "进入", root.getName() + "目录界面"), spoken().subList(spoken().size() - 3, spoken().size()));
        open(0);
        // Opening the first entry reports an empty directory and leaves the explorer at level 2.
        assertEquals("此目录下没有文件", lastSpoken());
        assertEquals(2, explorer.mCurrentLevel);
        pressKey(explorer, KeyEvent.KEYCODE_DPAD_DOWN);
        // One more down press and center opens Movies.
        pressKey(explorer, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Movies目录界面", lastSpoken());
        open(0);
        ShadowActivity shadow = shadowOf(explorer);
        // Choosing the clip finishes the activity with RESULT_OK and the clip's absolute path in
        // the FilePathName extra.
        assertTrue(explorer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(clip.getAbsolutePath(), shadow.getResultIntent().getStringExtra("FilePathName"));
    }

    @Test
    public void backFromTheStorageListCancels() {
        bindSpeechApp();
        explorer = Robolectric.buildActivity(FileExplorer.class, new Intent(app, FileExplorer.class)).setup().get();
        // Back from the storage list speaks its word and finishes with RESULT_CANCELED.
        pressKey(explorer, KeyEvent.KEYCODE_BACK);
        assertEquals("返回", lastSpoken());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());
        assertTrue(explorer.isFinishing());
    }
}
