package com.elvator.rmbread.main;

import android.widget.LinearLayout;

import com.elvator.common.TouchFormActivity;

/**
 * Callbacks a list page supplies to the shared list screens: item titles, title views, list mode
 * and the hooks of the gestures and keys the tab bar recognises.
 */
public interface ListHost {
    public void onItemSelected(int itemId);
    public void onUpDownSwipe(boolean downThenUp);
    public String getItemTitle(int itemId);
    public void onRefresh();
    public void onSpeakServiceConnected();
    public void onTwoFingerSwipeUp();
    public void onSwipeLeft();
    public void onTwoFingerSwipeDown();
    public void onSwipeRight();
    public TouchFormActivity getActivity();
    public LinearLayout[] getTitleViews();
    public int getListMode();
    public void bindTitleClick();
    public boolean onBlankTap();
}
