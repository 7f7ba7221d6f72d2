/*
 * One flag, true at first, steers both paths: what the pager does with its children's disallow
 * requests and whether it intercepts touches itself.
 */
package com.elvator.rmbread.face.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The photo viewers' pager. A PhotoView page asks its parent to leave it every touch, so that it
 * can zoom and pan; while the photo is shown whole (setTouchIntercept(true)) the pager overrules
 * that and a swipe turns the page, and while it is zoomed the page keeps its touches.
 */
public class HackyViewPager extends ViewPager {
    private boolean touchIntercept = true;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchIntercept(boolean touchIntercept) {
        this.touchIntercept = touchIntercept;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // With touchIntercept true a child's request is passed on as false, so the pager can still
        // take a swipe; with it false the request goes through unchanged.
        super.requestDisallowInterceptTouchEvent(disallowIntercept && !touchIntercept);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With touchIntercept false the pager never intercepts, so the page gets every touch even
        // when it did not ask for them.
        return touchIntercept && super.onInterceptTouchEvent(ev);
    }
}
