/*
 * Tests the labels list reached from the barcode label menu. Each test starts with BarcodeDao's
 * static instance cleared, so labels inserted by another test are not seen. One test checks that
 * an empty store leaves the menu at its level; the other renames a label through
 * BarcodeNameCompose and checks the reloaded list.
 */
package com.elvator.rmbread;

import static com.elvator.rmbread.CaptureActivityTest.labelMenu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.entity.BarCodeItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The labels list of the barcode label menu.
 */
public class BarcodeMenuFragmentTest extends AppTest {
    @Before
    public void freshLabels() {
        // Nulls BarcodeDao's static instance, so the next getInstance call does not return the
        // object an earlier test used.
        ReflectionHelpers.setStaticField(BarcodeDao.class, "instance", null);
        bindSpeechApp();
    }

    @Test
    public void withNoLabelsTheListIsNotEntered() {
        ShellActivity menu = labelMenu();
        open(menu, R.string.barcode_view);
        assertEquals("没有已标记的标签！", lastSpoken());
        // mCurrentLevel staying at 1 shows the list was not entered.
        assertEquals(1, menu.mCurrentLevel);
    }

    @Test
    public void aLabelOfTheListIsRenamed() {
        BarcodeDao.getInstance().insertBarcode("6901234567892", "酱油");
        ShellActivity menu = labelMenu();
        open(menu, R.string.barcode_view);
        assertEquals("标签列表界面，此界面列出了所有已标记的条码标签，选择一个标签后还可以查看详细信息，或者进行修改和删除",
                lastSpoken());
        assertEquals("酱油", ((BarCodeItem) menu.getListItems().get(0)).getTitle());

        // Down then centre picks the only label and opens it for renaming.
        pressKey(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        pressKey(menu, KeyEvent.KEYCODE_DPAD_CENTER);
        // Peeked rather than taken, so started() below can still take the same intent; this
        // reference is then used to return the result.
        Intent renaming = shadowOf(menu).peekNextStartedActivity();
        BarcodeNameCompose compose = started(menu, BarcodeNameCompose.class);
        EditText name = compose.findViewById(R.id.barcodeNaming);
        assertEquals("酱油", name.getText().toString());
        name.setText("生抽");
        compose.findViewById(R.id.button2).performClick();
        assertEquals("已更新", lastSpoken());

        // Returning the rename's result makes the menu show the new title, still with a single
        // row.
        shadowOf(menu).receiveResult(renaming, Activity.RESULT_OK, null);
        assertEquals("生抽", ((BarCodeItem) menu.getListItems().get(0)).getTitle());
        assertEquals(1, menu.getListItems().size());
    }
}
