package com.elvator.rmbread.face;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Placeholder so that MainHelper and the tab screens' layouts build before the "Home camera" issue
 * brings the real MainViewLayout into the build. The real class, once built, replaces this one;
 * then delete this file.
 */
public class MainViewLayout extends RelativeLayout {
    public MainViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
