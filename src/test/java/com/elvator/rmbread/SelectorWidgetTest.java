/*
 * Starts SelectorWidget from an intent whose extras, numbered per selector, set its range, value
 * and prompt, then reads back the value it returns. It also opens ContentDetailEditor through the
 * intent the app starts.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvator.common.SelectorWidget;
import com.elvator.editor.ContentDetailEditor;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectorWidgetTest extends AppTest {
    @Test
    public void swipesSetTheValueWithinItsRangeAndARightSwipeReturnsIt() {
        bindSpeechApp();
        // One selector, numbered 1, with a range of 1 to 30 starting at 29; the prompt is spoken
        // with the current value after it.
        Intent intent = new Intent(app, SelectorWidget.class).putExtra("Selectors", 1).putExtra("StartValue1", 1)
                .putExtra("EndValue1", 30).putExtra("CurrentValue1", 29).putExtra("CounterPrompt1", "请设置自动识别间隔时间，当前为");
        SelectorWidget widget = Robolectric.buildActivity(SelectorWidget.class, intent).setup().get();
        assertEquals("请设置自动识别间隔时间，当前为29", lastSpoken());
        View layout = widget.findViewById(R.id.selector_layout);
        touch(layout, 300, 500, 0, -200);
        // Two upward swipes take 29 to 30 and then stay at 30, the end of the range.
        touch(layout, 300, 500, 0, -200);
        assertEquals("30", lastSpoken());
        touch(layout, 300, 500, 200, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(widget).getResultCode());
        // The default of 0 lies outside the range, so a missing result fails.
        assertEquals(30, shadowOf(widget).getResultIntent().getIntExtra("SelectResult1", 0));
    }

    @Test
    public void contentDetailEditorShowsAndSpeaksTheText() {
        bindSpeechApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentDetailEditor.open(activity, "识别结果", "图像详细描述");
        // Robolectric records the started intent without opening it, so the editor is built from
        // that intent here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(ContentDetailEditor.class, started).setup();
        // The text is spoken first and the title after it, joined by "，".
        assertEquals("图像详细描述，识别结果", lastSpoken());
    }
}
