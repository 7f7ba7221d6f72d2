package com.elvator.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.elvator.rmbread.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A touch screen that shows a list in levels: entering a level fills mItemList with that level's
 * rows and speaks its entry text, going back returns to the level below. mCurrentLevel counts the
 * levels, 1 being the top one. The list is driven by gestures on it and by the D-pad: up and down
 * move the focus, a tap focuses a row and a tap on the focused row (or the centre key) opens it,
 * a left swipe goes back and a right swipe asks for the row's menu (onRightFling).
 */
public class ListTouchFormActivity extends TouchFormActivity {
    /**
     * Fills mItemList with a level's rows.
     */
    public interface ItemListFiller {
        void doSomethingWithItemList();
    }

    /**
     * One level of the list: how its rows are filled when it is entered and when it is returned
     * to, and what opening or long-pressing a row does.
     */
    public static class ListLevel {
        public String enterString;
        String helpString;
        final AdapterView.OnItemLongClickListener onItemLongClick;
        final AdapterView.OnItemClickListener onItemClick;
        final ItemListFiller enterFiller;
        final ItemListFiller backFiller;

        public ListLevel(AdapterView.OnItemLongClickListener onItemLongClick, AdapterView.OnItemClickListener onItemClick,
                         ItemListFiller enterFiller, ItemListFiller backFiller) {
            this.onItemLongClick = onItemLongClick;
            this.onItemClick = onItemClick;
            this.enterFiller = enterFiller;
            this.backFiller = backFiller;
        }

        /**
         * The text spoken on entering the level and the help spoken on the help key.
         */
        public void setStrings(String enterString, String helpString) {
            this.enterString = enterString;
            this.helpString = helpString;
        }
    }

    public int mCurrentLevel = 0;
    protected final List<ListLevel> mLevelList = new ArrayList<>();
    protected final List<ListItem> mItemList = new ArrayList<>();
    public TouchListView mListView;
    private int mListLayout = R.layout.common_list;

    /**
     * A screen with its own layout sets it before super.onCreate; the layout holds a TouchListView
     * with the id list_view.
     */
    public void setmListLayout(int layoutResId) {
        mListLayout = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mListLayout);
        mListView = findViewById(R.id.list_view);
        mListView.setItems(mItemList);
        // A sighted user's click on a row opens it as the centre key does.
        mListView.setOnItemClickListener((parent, view, position, id) -> openItem(position));
        mListView.setGestureListener(1, (event, gesture) -> mListView.moveSelection(false));
        mListView.setGestureListener(2, (event, gesture) -> mListView.moveSelection(true));
        mListView.setGestureListener(3, (event, gesture) -> onBackPressed());
        mListView.setGestureListener(4, (event, gesture) -> onRightFling());
        mListView.setGestureListener(20, (event, gesture) -> touchItem(event, true));
        mListView.setGestureListener(21, (event, gesture) -> openItem(mListView.getSelectedPosition()));
        mListView.setGestureListener(22, (event, gesture) -> touchItem(event, false));
        mListView.setGestureListener(25, (event, gesture) -> touchItem(event, false));
        // A screen with its own layout brings its own gesture surface and drives the list from it.
        if (mListLayout == R.layout.common_list) {
            mListView.setGestureEnabled(true, ViewConfiguration.getLongPressTimeout());
        }
    }

    /**
     * Focuses the row under the finger; with open set, touching the focused row opens it.
     */
    private void touchItem(MotionEvent event, boolean open) {
        int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        if (position != mListView.getSelectedPosition()) {
            mListView.selectItem(position);
        } else if (open) {
            openItem(position);
        }
    }

    protected ListLevel getTopLevel() {
        return mLevelList.isEmpty() ? null : mLevelList.get(mLevelList.size() - 1);
    }

    /**
     * Enters level on top of the current one and fills it.
     */
    public void notifyNewLevelEnter(Activity activity, ListLevel level) {
        mLevelList.add(level);
        mCurrentLevel = mLevelList.size();
        showLevel(level, level.enterFiller);
    }

    /**
     * Leaves the current level for the one below, which is filled again.
     */
    public void notifyBackToPreviousLevel(Activity activity) {
        mLevelList.remove(mLevelList.size() - 1);
        mCurrentLevel = mLevelList.size();
        ListLevel level = getTopLevel();
        if (level != null) {
            showLevel(level, level.backFiller);
        }
    }

    private void showLevel(ListLevel level, ItemListFiller filler) {
        filler.doSomethingWithItemList();
        // The filler may have left the level already, e.g. when it found nothing to list.
        if (level != getTopLevel()) {
            return;
        }
        mContextHelpString = level.helpString;
        mListView.setOnItemLongClickListener(level.onItemLongClick);
        mListView.setSelectedPosition(-1);
        if (level.enterString != null && !level.enterString.isEmpty()) {
            MessageHelper.getInstance().speak(level.enterString);
        }
    }

    /**
     * Opens the row at position through its level, unless the row is not clickable.
     */
    protected void openItem(int position) {
        ListLevel level = getTopLevel();
        if (level == null || level.onItemClick == null || position < 0 || position >= mItemList.size()
                || !mItemList.get(position).isClickable()) {
            return;
        }
        level.onItemClick.onItemClick(mListView, null, position, position);
    }

    /**
     * A right swipe on the list: the screen's menu for the focused row, if it has one.
     */
    public void onRightFling() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                mListView.moveSelection(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mListView.moveSelection(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (event.getRepeatCount() == 0) {
                    openItem(mListView.getSelectedPosition());
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
