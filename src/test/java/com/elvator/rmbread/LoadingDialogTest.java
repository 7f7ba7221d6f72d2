/*
 * Checks LoadingDialog and its LoadingView. The dialog speaks and shows its message, keeps the
 * screen on, repeats the message on a tap and closes on a left swipe, hiding the view. The view
 * reads its text and its text appearance from layout attributes given as resource references.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvator.rmbread.main.dialog2.LoadingDialog;
import com.elvator.rmbread.main.widget.LoadingView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadingDialogTest extends AppTest {
    @Test
    public void showsAndSpeaksItsMessageAndALeftSwipeCancels() {
        bindSpeechApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As the recognising screens do: built hidden, shown when the request starts.
        LoadingDialog dialog = LoadingDialog.showDialog(activity, "正在识别", false, false);
        dialog.show();
        LoadingView loading = dialog.findViewById(R.id.loadView);
        assertEquals("正在识别", lastSpoken());
        assertEquals("正在识别", loading.getLoadingText().toString());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // FLAG_KEEP_SCREEN_ON is tested as a single bit, since other window flags may be set too.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        View content = dialog.findViewById(R.id.content_layout);
        // Remembers where the next spoken line will land, so the tap's speech is read by position
        // even if more follows it.
        int said = spoken().size();
        touch(content, 100, 100, 0, 0);
        assertEquals("正在识别", spoken().get(said));
        // A left swipe speaks the back message, dismisses the dialog and sets the loading view to
        // GONE.
        touch(content, 300, 300, -200, 0);
        assertEquals("返回", lastSpoken());
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void takesItsTextAndTextAppearanceFromTheLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both attributes are resource references, so the view must resolve them rather than use
        // the raw strings.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.loadingText, "@string/app_name")
                .addAttribute(R.attr.loadingTextAppearance, "@android:style/TextAppearance.Large").build();
        LoadingView loading = new LoadingView(activity, attrs);
        TextView prompt = loading.findViewById(R.id.promptTV);
        // A plain TextView given the same appearance yields the expected size; the delta of 0
        // demands an exact match.
        TextView large = new TextView(activity);
        large.setTextAppearance(android.R.style.TextAppearance_Large);
        assertEquals(app.getString(R.string.app_name), prompt.getText().toString());
        assertEquals(large.getTextSize(), prompt.getTextSize(), 0);
    }
}
