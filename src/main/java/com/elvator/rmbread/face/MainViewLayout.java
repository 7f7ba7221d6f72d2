/*
 * Relative layout that intercepts every touch event while PluginChecker reports the plugin
 * invalid, so its children receive touches only when the check passes.
 */
package com.elvator.rmbread.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.elvator.common.PluginChecker;

public class MainViewLayout extends RelativeLayout {
	public MainViewLayout(Context context) {
		super(context);
	}
	
	public MainViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return PluginChecker.isPluginValid() ? false : true;
	}
}
