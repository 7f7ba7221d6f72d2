/*
 * All pages of one activity share the activity's single item list. A page builds that list through
 * fill, which first empties it and then appends the page's rows. The refresh methods pair a
 * rebuild with a redraw of the activity's list view and act only while the page is the one shown;
 * refreshModel alone only redraws. Row clicks, the menu swipe, back and activity results reach the
 * page through hooks that do nothing by default.
 */
package com.elvator.support.ui;

import android.content.Intent;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;

import java.util.List;

/**
 * A page of a CommonListActivity (not an Android fragment): it fills the list with its rows,
 * names itself with its prompt and handles the rows opened on it. The activity shows one page per
 * level; enter and back move between them.
 */
public abstract class CommonListFragment {
    /**
     * Told of a value chosen or a step done, so the caller can go on or refresh what it shows.
     */
    public interface RefreshRequestHandler {
        void onRefreshRequest(Object value);
    }

    protected final CommonListActivity mActivity;
    /**
     * Null unless given to the second constructor.
     */
    protected RefreshRequestHandler handler;

    public CommonListFragment(CommonListActivity activity) {
        mActivity = activity;
    }

    public CommonListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        this(activity);
        this.handler = handler;
    }

    /**
     * Appends the page's rows to list.
     */
    public abstract void fillListView(List<ListItem> list);

    /**
     * The page's name, spoken when it is entered.
     */
    public abstract String getPromptText();

    public void onCmdItemClicked(CmdItem item) {
    }

    public void onDataItemClicked(ListItem item) {
    }

    /**
     * A right swipe (or the delete key) on the page: its menu, if it has one.
     */
    public void onRightFling() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Asked before back leaves the page; false keeps it.
     */
    public boolean isBackConfirm() {
        return true;
    }

    /**
     * Runs before fillListView each time the rows are built; it empties the list, and a page that
     * loads its data adds that step after this one.
     */
    public void doSomethingWithItemList() {
        // This clears the activity's shared list; an override that skips super appends to the
        // previous page's rows.
        getListModel().clear();
    }

    /**
     * CommonListLevel is given this method as its row-building step, so every rebuild empties the
     * list before filling it.
     */
    void fill() {
        doSomethingWithItemList();
        fillListView(getListModel());
    }

    /**
     * Builds the rows again, keeping the focus where it was, e.g. after a setting changed.
     */
    public void refreshFragment() {
        // Only the page on top rebuilds, because the list is shared; a lower page filling it would
        // replace the rows on screen.
        if (mActivity.getCurrentFragment() == this) {
            fill();
            mActivity.mListView.refresh();
        }
    }

    /**
     * Builds the rows again from newly loaded data, with no row focused.
     */
    public void refreshListView() {
        if (mActivity.getCurrentFragment() == this) {
            // The selection is cleared before the rebuild, so the refresh leaves no row focused.
            mActivity.mListView.setSelectedPosition(-1);
            refreshFragment();
        }
    }

    /**
     * Redraws the rows after they were changed in place.
     */
    public void refreshModel() {
        // No rebuild and no check for the current page; it redraws whatever the shared list holds.
        mActivity.mListView.refresh();
    }

    /**
     * The rows shown, which the page may change before refreshModel.
     */
    public List<ListItem> getListModel() {
        // The same list object serves every page of the activity.
        return mActivity.getListItems();
    }

    public CommonListActivity getActivity() {
        return mActivity;
    }
}
