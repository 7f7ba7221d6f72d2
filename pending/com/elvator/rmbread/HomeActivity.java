package com.elvator.rmbread;

import android.app.Activity;

/**
 * Placeholder so that MainActivity and MainHelper, which start it, build before the "Home camera"
 * issue brings the real HomeActivity into the build. The real class, once built, replaces this
 * one; then delete this file.
 */
public class HomeActivity extends Activity {
    public boolean isActionKey(int index) {
        return false;
    }
}
