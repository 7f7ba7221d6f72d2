/*
 * Extends ListTouchFormActivity so that each list level is a CommonListLevel wrapping a page, and
 * the current page is found through the top level. The inherited speech and gesture hooks are
 * mapped onto page-level calls, and two of them end in the current page's menu. Back, resume and
 * activity results are routed to the current page. The shared item list and the list view are
 * exposed so pages can rebuild and redraw the rows.
 */
package com.elvator.support.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MessageHelper;

import java.util.List;

/**
 * Base of the app's list screens: each level shows one CommonListFragment. enter opens a page on
 * top, back returns to the one below and leaves the screen from the first; back asks the page
 * first (isBackConfirm). A right swipe opens the page's menu (openItemMenu, onRightFling), and
 * the page gets the results of the activities it starts.
 */
public class CommonListActivity extends ListTouchFormActivity {
    public void enter(CommonListFragment fragment) {
        // The page is wrapped in a CommonListLevel, which hands clicks and row building to it.
        notifyNewLevelEnter(this, new CommonListLevel(fragment));
    }

    /**
     * Returns to the page below, or leaves the screen from the first page.
     */
    public void back() {
        // Level 1 is the first page; above it, the inherited one-argument
        // notifyBackToPreviousLevel pops one level.
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        } else {
            finish();
        }
    }

    /**
     * Returns to the given level, whose rows are built again, e.g. after the row that a menu
     * was opened for was deleted.
     */
    public void notifyBackToPreviousLevel(Activity activity, int level) {
        // Pops one level at a time through the one-argument overload; e.g. from level 4 with level
        // 2, it pops twice. A target below 1 counts as 1, so this never leaves the first page.
        while (mCurrentLevel > Math.max(level, 1)) {
            notifyBackToPreviousLevel(activity);
        }
    }

    public CommonListLevel getCurrentLevel() {
        // The cast holds as long as every level is entered through enter.
        return (CommonListLevel) getTopLevel();
    }

    public CommonListFragment getCurrentFragment() {
        CommonListLevel level = getCurrentLevel();
        return level == null ? null : level.getCurrentPage();
    }

    public List<ListItem> getListItems() {
        return mItemList;
    }

    public View getBaseListView() {
        return mListView;
    }

    /**
     * Tells again where the user is, once the screen is back after a dialog.
     */
    public void postOnCreate() {
        CommonListLevel level = getCurrentLevel();
        // Nothing is spoken when there is no level or it has no enter text.
        if (level != null && level.enterString != null) {
            MessageHelper.getInstance().speak(level.enterString);
        }
    }

    /**
     * Hooks of the tab-bar screens (see ListHost): the speech service is ready, a two-finger swipe
     * up, a right swipe or the delete key.
     */
    public void onPageStart() {
    }

    public void onPageStop() {
    }

    public void openItemMenu() {
        CommonListFragment page = getCurrentFragment();
        if (page != null) {
            page.onRightFling();
        }
    }

    @Override
    public void onSpeakServiceConnected() {
        onPageStart();
    }

    @Override
    public void onTwoFingerSwipeUp() {
        onPageStop();
    }

    @Override
    public void onOpenRecordPage() {
        // The record-page hook and the right fling both lead to the same page menu.
        openItemMenu();
    }

    @Override
    public void onRightFling() {
        openItemMenu();
    }

    @Override
    public void onBackPressed() {
        CommonListFragment page = getCurrentFragment();
        // With no page, back goes straight ahead; a page that answers false keeps the screen as it
        // is.
        if (page == null || page.isBackConfirm()) {
            back();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is inherited; when it is off, returning to the screen says nothing.
        if (ifPlayEnterStringOnResume) {
            postOnCreate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the current page gets the result; pages on lower levels never see it.
        super.onActivityResult(requestCode, resultCode, data);
        CommonListFragment page = getCurrentFragment();
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }
}
