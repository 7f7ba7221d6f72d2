/*
 * Opens a text InputDialog with DefaultValidator and a handler that collects entries, then
 * confirms twice with a right swipe. An empty entry is refused with a spoken message and the
 * dialog stays up; once text is set the same swipe closes the dialog and hands that text to the
 * handler exactly once.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.elvator.support.app.InputDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class InputDialogTest extends AppTest {
    @Test
    public void defaultValidatorRefusesAnEmptyEntryAndTheHandlerGetsTheTypedText() {
        bindSpeechApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> entered = new ArrayList<>();
        InputDialog.openInput(activity, "请输入视频名称", null, null, InputType.TYPE_CLASS_TEXT,
                InputDialog.DefaultValidator, entered::add);
        assertEquals("请输入视频名称", lastSpoken());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View layout = dialog.findViewById(R.id.input_layout);

        // A right swipe from (200, 300) on the dialog's layout confirms the entry.
        touch(layout, 200, 300, 200, 0);
        assertEquals("输入内容不能为空", lastSpoken());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.input_edit)).setText("旅行");
        touch(layout, 200, 300, 200, 0);
        assertFalse(dialog.isShowing());
        // The refused first attempt never reaches the handler, so the list holds one entry.
        assertEquals(List.of("旅行"), entered);
    }
}
