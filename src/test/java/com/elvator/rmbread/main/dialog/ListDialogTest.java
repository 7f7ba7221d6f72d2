/*
 * Runs both list dialogs with the same title and the same two JSON items, and checks the spoken
 * title, the focus prompt and the ListSelectEvent each one posts. show subscribes to RxBus before
 * building the dialog and collects the text of each chosen item into chosen. choose is the shared
 * scenario. A first tap on a row only focuses it and speaks it. A second tap on the same row posts
 * that item and finishes the dialog.
 */
package com.elvator.rmbread.main.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.ListSelectEvent;
import com.elvator.support.ui.CommonListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The two list dialogs: they show the items given and hand on the one chosen.
 */
public class ListDialogTest extends AppTest {
    private final List<String> chosen = new ArrayList<>();

    private CommonListActivity show(Class<? extends CommonListActivity> dialog) {
        bindSpeechApp();
        RxBus.getInstance().<ListSelectEvent>register(ListSelectEvent.class).subscribe(e -> chosen.add(e.getBeanListItem().getItem()));
        Intent intent = new Intent(app, dialog).putExtra("title", "水果")
                .putExtra("items", "[{\"item\":\"苹果\"},{\"item\":\"香蕉\",\"description\":\"黄色\"}]");
        CommonListActivity activity = Robolectric.buildActivity(dialog, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * A tap on the row, given on the dialog's gesture surface.
     */
    private static void tapRow(Activity activity, CommonListActivity list, int row) {
        View content = activity.findViewById(R.id.content_layout);
        View rowView = list.mListView.getChildAt(row);
        int[] at = new int[2];
        int[] origin = new int[2];
        rowView.getLocationOnScreen(at);
        content.getLocationOnScreen(origin);
        // Touches 10 px in from the row's left edge, at half its height. The screen positions of
        // row and content are subtracted to give coordinates inside content.
        touch(content, at[0] - origin[0] + 10, at[1] - origin[1] + rowView.getHeight() / 2f, 0, 0);
        later(400);
    }

    private void choose(Class<? extends CommonListActivity> dialog) {
        CommonListActivity activity = show(dialog);
        assertEquals(List.of("水果界面"), spoken());
        assertEquals(2, activity.getListItems().size());
        // Row 1 is the second item, the one with a description.
        tapRow(activity, activity, 1);
        assertEquals("香蕉，黄色", spoken().get(1));
        assertFalse(activity.isFinishing());
        tapRow(activity, activity, 1);
        assertEquals(List.of("香蕉"), chosen);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listSelectDialogHandsOnTheTappedItem() {
        choose(ListSelectDialog.class);
    }

    @Test
    public void listFragmentDialogHandsOnTheTappedItem() {
        choose(ListFragmentDialog.class);
    }
}
