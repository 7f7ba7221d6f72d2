/*
 * Covers OcrRecordActivity and OcrResultProvider across three tables: manual records, automatic
 * records grouped by cdate, and photo words grouped by type. Records are put in through the
 * provider's static helpers or its URIs before the activity opens, so the list shows them from the
 * start. start reaches the records through a ShellActivity page and then takes the
 * OcrRecordActivity it starts. A row's menu is opened with the delete key, its entries are chosen
 * with tap, and confirmations are given with answer.
 */
package com.elvator.rmbread.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.elvator.common.ListItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.ocr.OcrResultProvider;
import com.elvator.rmbread.ocr.entity.OcrRecord;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The text recognition records (OcrRecordActivity): manual results and automatic ones by the time
 * their session began.
 */
public class OcrRecordActivityTest extends AppTest {
    private OcrRecordActivity records;

    /**
     * The provider's databases outlive a test: each case leaves no records for the next.
     */
    @After
    public void noRecords() {
        for (Uri table : new Uri[] {OcrResultProvider.manualsUri, OcrResultProvider.autosUri, OcrResultProvider.photoWordsUri}) {
            app.getContentResolver().delete(table, null, null);
        }
    }

    /**
     * Opens the records from the text recognition mode's "更多" page.
     */
    private void start() {
        bindSpeechApp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("MAIN_MODE", 2).commit();
        ShellActivity more = Robolectric.buildActivity(ShellActivity.class, new Intent(app, ShellActivity.class).putExtra("mode", 8)).setup().get();
        // open picks the row titled check_record, and started returns the OcrRecordActivity that
        // the row launches.
        open(more, R.string.check_record);
        records = started(more, OcrRecordActivity.class);
    }

    /**
     * Keeps a photo's words of type at cdate, through the provider as another screen would.
     */
    private long photoWords(int type, long cdate, String content) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("cdate", cdate);
        values.put("content", content);
        // The insert returns the new row's URI, and parseId takes the id at its end for later
        // deletes by id.
        return ContentUris.parseId(app.getContentResolver().insert(OcrResultProvider.photoWordsUri, values));
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (ListItem item : records.getListItems()) {
            // Rows that are not an OcrRecord appear as null, so the texts stay aligned with list
            // positions.
            texts.add(item instanceof OcrRecord ? ((OcrRecord) item).getContent() : null);
        }
        return texts;
    }

    private void tap(int position) {
        // Clicks through the list with no view, using the position as the id; idle lets the
        // resulting prompt or dialog appear.
        records.mListView.performItemClick(null, position, position);
        idle();
    }

    /**
     * Opens the menu of the row at position (the delete key, as a right swipe does).
     */
    private void menu(int position) {
        if (position >= 0) {
            // A negative position keeps the current selection, which is how the multi-select menu
            // is opened.
            records.mListView.setSelectedPosition(position);
        }
        pressKey(records, KeyEvent.KEYCODE_DEL);
    }

    private String clipboard() {
        // Reads the first item of the primary clip only.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void autoRecordsByDateAreViewedCopiedDeletedAndCleared() {
        OcrResultProvider.insertManualRecord("手动一");
        OcrResultProvider.insertAutoRecord(1000, "自动一");
        OcrResultProvider.insertAutoRecord(1000, "自动二");
        OcrResultProvider.insertAutoRecord(2000, "自动三");
        start();
        // One manual record and two session dates give three rows, and the group with cdate 1000
        // sits at position 2.
        assertEquals(3, records.getListItems().size());
        assertEquals(1000, ((OcrRecord) records.getListItems().get(2)).getCdate());
        tap(2);
        assertEquals("识别结果详细列表界面", lastSpoken().split("，")[0]);
        // Inside a date group, the later-inserted record lists first.
        assertEquals(List.of("自动二", "自动一"), texts());

        // Tapping a record opens it in ContentDetailEditor.
        tap(0);
        assertEquals(ContentDetailEditor.class.getName(), shadowOf(records).getNextStartedActivity().getComponent().getClassName());
        // In a row's menu, entry 1 copies the text, entry 2 deletes the record after a
        // confirmation, and entry 3 clears the group after a confirmation.
        menu(0);
        tap(1);
        assertEquals("自动二", clipboard());
        menu(0);
        tap(2);
        answer(true);
        assertEquals(List.of("自动一"), texts());
        menu(0);
        tap(3);
        answer(true);
        assertTrue(spoken().contains("清空成功"));
        // After the clear, the list is back to two rows and nothing with cdate 1000 is left in the
        // provider.
        assertEquals(2, records.getListItems().size());
        assertEquals(0, OcrResultProvider.queryAutosByDate(1000).getCount());
    }

    @Test
    public void severalManualRecordsAreCopiedTogetherAndDeleted() {
        OcrResultProvider.insertManualRecord("第一行");
        OcrResultProvider.insertManualRecord("第二行");
        OcrResultProvider.insertManualRecord("第三行");
        start();
        tap(0);
        // A long press switches to multi-select, so the following taps mark rows instead of
        // opening them.
        longPress(records.mListView);
        assertTrue(spoken().contains("切换为多选模式"));
        tap(1);
        tap(3);
        menu(-1);
        assertEquals("多选操作菜单", lastSpoken().split("，")[0]);
        tap(0);
        // The copied text joins the marked contents, each followed by a newline, with the newer
        // record first.
        assertEquals("第三行\n第一行\n", clipboard());

        // The second multi-select pass, through menu entry 1, deletes every manual record. With
        // none left, the activity finishes.
        longPress(records.mListView);
        tap(0);
        menu(-1);
        tap(1);
        answer(true);
        assertTrue(OcrResultProvider.isEmpty(false));
        assertTrue(records.isFinishing());
    }

    @Test
    public void clearingOneTypesPhotoWordsKeepsTheOtherTypes() {
        photoWords(1, 1000, "名片");
        photoWords(2, 1000, "菜单");
        bindSpeechApp();
        // Opened directly with PHOTO_WORDS_TYPE and type 1, the list shows only photo words of
        // type 1.
        records = Robolectric.buildActivity(OcrRecordActivity.class, new Intent(app, OcrRecordActivity.class)
                .putExtra("PHOTO_WORDS_TYPE", true).putExtra("type", 1)).setup().get();
        idle();
        assertEquals(List.of("名片"), texts());
        menu(0);
        // Menu entry 3 clears type 1 only: type 2 keeps its row, and the emptied activity
        // finishes.
        tap(3);
        answer(true);
        assertTrue(records.isFinishing());
        assertEquals(0, OcrResultProvider.queryPhotoWords(1).getCount());
        assertEquals(1, OcrResultProvider.queryPhotoWords(2).getCount());
    }

    @Test
    public void deletesOfSeveralRowsReportSuccess() {
        long[] autos = new long[6];
        long[] manuals = new long[4];
        long[] words = new long[6];
        for (int i = 0; i < 6; i++) {
            // i / 2 pairs the rows by date: cdate 0, 0, 1000, 1000, 2000, 2000.
            autos[i] = OcrResultProvider.insertAutoRecord(1000 * (i / 2), "自动" + i);
            words[i] = photoWords(1, 1000 * (i / 2), "文字" + i);
        }
        for (int i = 0; i < 4; i++) {
            manuals[i] = OcrResultProvider.insertManualRecord("手动" + i);
        }
        // Ids come back as long and are narrowed to int for the delete helpers. Each helper is
        // asserted to return true.
        assertTrue(OcrResultProvider.deleteAutosByIds((int) autos[0], (int) autos[1]));
        assertTrue(OcrResultProvider.deleteAutosByDates(1000));
        // The deletes cover disjoint slices: the ids remove the two cdate 0 rows, then date 1000
        // goes, then date 2000. Together they empty every table.
        assertTrue(OcrResultProvider.deleteAutosByDate(2000));
        assertTrue(OcrResultProvider.deleteManualsByIds((int) manuals[0], (int) manuals[1]));
        assertTrue(OcrResultProvider.deleteAllManuals());
        assertTrue(OcrResultProvider.deletePhotoWordsByIds((int) words[0], (int) words[1]));
        assertTrue(OcrResultProvider.deletePhotoWordsByDates(1000));
        assertTrue(OcrResultProvider.deleteAllPhotoWords(1));
        assertTrue(OcrResultProvider.isEmpty(true) && OcrResultProvider.isEmpty(false));
        assertEquals(0, OcrResultProvider.queryPhotoWords(1).getCount());
    }

    @Test
    public void anUpdateChangesTheRowItsUriNames() {
        OcrResultProvider.insertManualRecord("手动");
        long auto = OcrResultProvider.insertAutoRecord(1000, "自动");
        ContentValues values = new ContentValues();
        values.put("content", "改过");
        // Appending the id to autosUri targets one row: exactly one row changes, and the manual
        // record is untouched.
        assertEquals(1, app.getContentResolver().update(ContentUris.withAppendedId(OcrResultProvider.autosUri, auto), values, null, null));
        try (Cursor autos = OcrResultProvider.queryAutosByDate(1000); Cursor manuals = OcrResultProvider.queryManuals()) {
            autos.moveToFirst();
            manuals.moveToFirst();
            // Column 1 holds the content in both cursors.
            assertEquals("改过", autos.getString(1));
            assertEquals("手动", manuals.getString(1));
        }
    }
}
