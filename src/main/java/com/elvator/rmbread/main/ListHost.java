package com.elvator.rmbread.main;

import android.widget.LinearLayout;

import com.elvator.common.TouchFormActivity;

/**
 * Callbacks a list page supplies to the shared list screens: item titles, title views, list mode
 * and lifecycle hooks.
 */
public interface ListHost {
    public void onItemSelected(int itemId);
    public void setTitleEnabled(boolean stopPlay);
    public String getItemTitle(int itemId);
    public void onRefresh();
    public void onStart2();
    public void onStop2();
    public void onResume2();
    public void onBack();
    public void onDestroy2();
    public TouchFormActivity getActivity();
    public LinearLayout[] getTitleViews();
    public int getListMode();
    public void bindTitleClick();
    public boolean isSearching();
}
