/*
 * Checks the conversation records of the description mode's shell. Before each test, main type 0
 * is emptied, one video record and 21 picture records are inserted, mode 8's shell is built and
 * its record list is opened. Tests page through the list and open a record and its picture viewer.
 * They delete records one, several or all at a time, recreate the viewer, and query the oldest
 * records when another engine has added newer ones. Rows are read straight from the list adapter,
 * so checks do not depend on what is on screen.
 */
package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.db.RecordDatabase;
import com.elvator.rmbread.ocr.fragment.ImageShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The conversation records of the description mode, opened from its "更多" page.
 */
public class ImageRecordListFragmentTest extends AppTest {
    /**
     * A 1×1 PNG, as the vivo engine's records keep their picture.
     */
    private static final String PICTURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    /**
     * Built in conversations() and opened at the record list.
     */
    private ShellActivity shell;

    @Before
    public void conversations() {
        RecordDatabase.getInstance().deleteByMainType(0);
        // The records are inserted oldest first: the video record, then answers 1 to 21 for engine
        // 1, so the list starts with answer 21.
        RecordDatabase.getInstance().insertRecord(0, 1, 1, "小明:这是一段视频", "[]", "https://media.example/clip.mp4", 6000);
        for (int i = 1; i <= 21; i++) {
            RecordDatabase.getInstance().insertRecord(0, 2, 1, "小明:回答" + i,
                    "[{\"money\":0,\"result\":\"回答" + i + "\"}]", PICTURE, 0);
        }
        bindSpeechApp();
        // setup() runs the lifecycle; idle() lets posted work finish before the list is opened.
        shell = Robolectric.buildActivity(ShellActivity.class, new Intent(app, ShellActivity.class).putExtra("mode", 8)).setup().get();
        idle();
        open(shell, R.string.check_record);
    }

    /**
     * The title the list shows in the row at position.
     */
    private String item(int position) {
        return text(position, R.id.item_title);
    }

    private String text(int position, int id) {
        // Builds a fresh row without a convertView, so the result is what the adapter gives for
        // that position.
        View row = shell.mListView.getAdapter().getView(position, null, shell.mListView);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsComeInPagesOfTwentyAndReopen() {
        assertEquals("对话记录界面", shell.getCurrentFragment().getPromptText());
        // 21 rows: twenty records and a paging row at the end.
        assertEquals(21, shell.getListItems().size());
        assertTrue(item(0), item(0).startsWith("【图片对话】小明:回答21"));
        open(shell, R.string.nextpage);
        // The second page has a paging row first, then answer 1 and the video record.
        assertEquals(3, shell.getListItems().size());
        assertTrue(item(1), item(1).startsWith("【图片对话】小明:回答1"));
        assertEquals("【视频理解】小明:这是一段视频", item(2));
        assertTrue(text(2, R.id.item_description).startsWith("通义千问百炼大模型（按次计费）"));
        // Position 0 on this page is the paging row, so delete finds nothing selected.
        shell.mListView.setSelectedPosition(0);
        pressKey(shell, KeyEvent.KEYCODE_DEL);
        assertEquals("没有选中项！", lastSpoken());

        // Opening answer 1 shows its description screen, whose last row holds the question.
        shell.mListView.performItemClick(null, 1, 1);
        idle();
        assertEquals("图像识别描述界面", shell.getCurrentFragment().getPromptText());
        assertEquals("小明:回答1", row(shell, -1).cmdStr);
        open(shell, 1);
        ImageShowActivity viewer = started(shell, ImageShowActivity.class);
        assertEquals("图片查看界面", lastSpoken());
        // The viewer decodes the record's 1×1 picture, so the bitmap is 1 px wide.
        assertEquals(1, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());
        // A left swipe closes the viewer.
        touch(viewer.findViewById(R.id.content_layout), 300, 300, -200, 0);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void recordsAreDeletedOneSeveralOrAll() {
        shell.mListView.setSelectedPosition(0);
        // Delete on the first record, then item 2 and yes, removes answer 21.
        pressKey(shell, KeyEvent.KEYCODE_DEL);
        open(shell, 2);
        answer(true);
        assertTrue(spoken().contains("删除成功"));
        assertEquals("对话记录界面", shell.getCurrentFragment().getPromptText());
        assertTrue(item(0), item(0).startsWith("【图片对话】小明:回答20"));

        // A long press enters multi-select; the clicks pick rows, and a second long press leaves
        // it and says so.
        longPress(shell.mListView);
        shell.mListView.performItemClick(null, 1, 1);
        shell.mListView.performItemClick(null, 2, 2);
        pressKey(shell, KeyEvent.KEYCODE_DEL);
        open(shell, 2);
        answer(true);
        assertTrue(item(1), item(1).contains("【图片对话】小明:回答18"));
        longPress(shell.mListView);
        assertTrue(spoken().contains("退出多选模式"));

        shell.mListView.setSelectedPosition(0);
        pressKey(shell, KeyEvent.KEYCODE_DEL);
        // Item 3 and yes clears every record, and the shell goes back to level 1.
        open(shell, 3);
        answer(true);
        assertTrue(spoken().contains("清空成功！"));
        assertTrue(RecordDatabase.getInstance().hasNoRecords(0));
        assertEquals(1, shell.mCurrentLevel);
    }

    @Test
    public void thePictureStaysWhenTheViewerIsMadeAgain() {
        shell.mListView.performItemClick(null, 0, 0);
        idle();
        open(shell, 1);
        ActivityController<ImageShowActivity> viewer = Robolectric.buildActivity(ImageShowActivity.class,
                shadowOf(shell).getNextStartedActivity()).setup();
        // After recreation the viewer still shows the same 1 px wide picture.
        viewer.recreate();
        assertEquals(1, ((BitmapDrawable) ((ImageView) viewer.get().findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void anotherEnginesNewerRecordsLeaveThisEnginesOwn() {
        for (int i = 0; i < 200; i++) {
            RecordDatabase.getInstance().insertRecord(0, 2, 2, "小红:回答" + i, "[]", PICTURE, 0);
        }
        RecordDatabase.getInstance().insertRecord(0, 2, 1, "小明:回答22", "[]", PICTURE, 0);
        // Engine 1's records, oldest first: position 0 is the video and position 1 answer 1, so
        // 201 newer records, 200 of them from engine 2, do not push them out.
        try (Cursor oldest = RecordDatabase.getInstance().queryRecords(0, false, 1)) {
            oldest.moveToPosition(1);
            assertEquals("小明:回答1", oldest.getString(4));
        }
        // Deleting main type 0 reports true because records were removed.
        assertTrue(RecordDatabase.getInstance().deleteByMainType(0));
    }
}
