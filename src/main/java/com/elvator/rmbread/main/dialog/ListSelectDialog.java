/*
 * Shows a list parsed from the JSON intent extra "items", titled by the "title" extra, in a
 * full-window list activity and posts the chosen item to the RxBus. Unless
 * PluginChecker.useNormalLayout() is true, touch actions detected on contentLayout select the row
 * under the finger, move the selection up or down with wrap-around, activate the selected row, or
 * go back. Activation is routed to the current CommonListFragment page, whose data-item handler
 * posts a MODEL_SELECTED ListSelectEvent and finishes the activity. The forceReselect flag is
 * shared by the gesture handlers and the selection methods, and each position change they make
 * resets it.
 */
package com.elvator.rmbread.main.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elvator.common.EffectPlayer;
import com.elvator.common.CmdItem;
import com.elvator.common.gesture.TouchActionDetector;
import com.elvator.common.ListItem;
import com.elvator.common.PluginChecker;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.ListSelectEvent;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.entity.BeanListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import java.util.List;

public class ListSelectDialog extends CommonListActivity {
    /**
     * Filled in onCreate; while null, fillListView adds no rows.
     */
    private List<BeanListItem> items = null;
    private String title;
    /**
     * Reset by every position change in selectItemAt and moveSelection, so one action 27 allows
     * only one same-row reselection.
     */
    private boolean forceReselect = false;
    private LinearLayout contentLayout;

    private void registerGestureListeners(Context context) {
        // In the normal layout the detector is never created, so the handlers below do not apply.
        if (PluginChecker.useNormalLayout()) {
            return;
        }
        TouchActionDetector gestureDetector =
                new TouchActionDetector(context, contentLayout);
        // With checkDuplicate true, a touch on the row that is already selected activates that row
        // rather than selecting it again.
        gestureDetector.registerOnTouchActionListener(20, (event, touchAction) ->
                handleTouchSelection(event, true)
        );

        gestureDetector.registerOnTouchActionListener(25, (event, touchAction) -> {
                    // Action 25 follows the finger only on ACTION_MOVE events and never activates
                    // anything.
                    if (event.getAction() != MotionEvent.ACTION_MOVE) {
                        return;
                    }
                    handleTouchSelection(event, false);
                });
        gestureDetector.registerOnTouchActionListener(1, (event, touchAction) -> {
            Log.d("ListSelectDialog", "registerOnTouchActionListener: TA_GES_FLING_UP");
            moveSelection(false);
        });
        gestureDetector.registerOnTouchActionListener(2, (event, touchAction) -> moveSelection(true));
        gestureDetector.registerOnTouchActionListener(21, (event, touchAction) ->
                activateSelectedItem()
        );
        gestureDetector.registerOnTouchActionListener(3, (event, touchAction) ->
                onBackPressed()
        );
        // lets the next touch on the already selected item select it again
        gestureDetector.registerOnTouchActionListener(27, (event, touchAction) ->
                forceReselect = true
        );
    }

    /**
     * Returns true only if it sets a position. With checkDuplicate the current row is refused
     * every time. Without it, the current row is set again only while forceReselect is true: with
     * row 7 selected, a move over row 7 does nothing unless action 27 came first.
     */
    private boolean selectItemAt(int index, boolean checkDuplicate) {
        int selection = mListView.getSelectedPosition();
        if (checkDuplicate && selection == index) {
            return false;
        }
        if (selection == index) {
            if (!forceReselect) {
                return false;
            }
        }
        forceReselect = false;
        mListView.setSelectedPosition(index);
        return true;
    }

    private boolean handleTouchSelection(MotionEvent event, boolean checkDuplicate) {
        Rect rect = new Rect();
        int[] location = new int[2];
        // The event is relative to contentLayout; the rows are placed on the screen.
        contentLayout.getLocationOnScreen(location);
        int x = (int) event.getX() + location[0];
        int y = (int) event.getY() + location[1];
        int numChild = mListView.getChildCount();
        // Only the list's attached child views are tested, so only visible rows can be hit.
        for (int i = 0; i < numChild; i++) {
            View view = mListView.getChildAt(i);
            view.getLocationOnScreen(location);

            rect.left = location[0];
            rect.top = location[1];
            rect.right = location[0] + view.getWidth();
            rect.bottom = location[1] + view.getHeight();

            if (rect.contains(x, y)) {
                // The child index is relative to the first visible row: child 1 with first visible
                // position 4 selects item 5.
                boolean selected = selectItemAt(i + mListView.getFirstVisiblePosition(), checkDuplicate);
                // False here means the touched row was already selected, so the touch activates
                // it.
                if (!selected && checkDuplicate) {
                    activateSelectedItem();
                }
                return selected;
            }
        }
        // Touches that land outside all visible rows leave the selection unchanged.
        return false;
    }

    private void setFullScreen(boolean full) {
        if (full) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Fusion.syncForceTTS("返回");
    }

    private void moveSelection(boolean forward) {
        int position = mListView.getSelectedPosition();
        int count = getListItems().size();
        if (count == 0) {
            return;
        }
        // The step wraps around: with 3 items, moving back from 0 reaches 2, and moving forward
        // from 2 reaches 0.
        position += forward ? 1 : -1;
        if (position < 0) {
            position = count - 1;
        } else if (position >= count) {
            position = 0;
        }
        forceReselect = false;
        mListView.setSelectedPosition(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setmListLayout(PluginChecker.useNormalLayout() ? R.layout.dialog_normal_list : R.layout.dialog_list);

        super.onCreate(savedInstanceState);

        // Both extras are read before showListFragment, because the fragment's fillListView and
        // getPromptText read these fields.
        String json = this.getIntent().getStringExtra("items");
        items = Utils.parseList(json, BeanListItem.class);
        title = this.getIntent().getStringExtra("title");
        setFullScreen(true);
        // Must be found before registerGestureListeners, which builds the detector on it and reads
        // its screen position on each touch.
        contentLayout = findViewById(R.id.content_layout);
        registerGestureListeners(this);
        showListFragment();
    }

    private void showListFragment() {
        CommonListFragment frag = new CommonListFragment(this) {
            @Override
            public void fillListView(List<ListItem> list) {
                if (ListSelectDialog.this.items != null) {
                    list.addAll(ListSelectDialog.this.items);
                }
            }

            @Override
            public String getPromptText() {
                return ListSelectDialog.this.title + "界面";
            }

            @Override
            public void onDataItemClicked(ListItem model) {
                super.onDataItemClicked(model);
                // Every row comes from items, so the cast to BeanListItem holds.
                RxBus.getInstance().post(new ListSelectEvent(ListSelectEvent.ListSelectEventType.MODEL_SELECTED, (BeanListItem) model));
                ListSelectDialog.this.finish();
            }
        };
        enter(frag);
    }

    private void activateSelectedItem() {
        // The effect plays before the null checks, so it sounds even when there is no selection or
        // no current page.
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
        ListItem selectedItem = mListView.getSelectedListItem();
        if (selectedItem == null) {
            return;
        }
        CommonListLevel level = getCurrentLevel();
        if (level == null || level.getCurrentPage() == null) {
            return;
        }
        CommonListFragment frag = level.getCurrentPage();
        // Command rows go to onCmdItemClicked. Other rows go to onDataItemClicked, which here
        // posts the event and finishes the activity.
        if (!(selectedItem instanceof CmdItem)) {
            frag.onDataItemClicked(selectedItem);
        } else {
            frag.onCmdItemClicked((CmdItem) selectedItem);
        }
    }
}
