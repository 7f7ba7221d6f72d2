package com.elvator.rmbread.main;

import com.elvator.common.TouchFormActivity;

/**
 * Placeholder so that MainHelper builds before the "Album" issue brings the real PhotosActivity
 * into the build. The real class, once built, replaces this one; then delete this file.
 */
public class PhotosActivity extends TouchFormActivity {
    public boolean isTabChecked(int i) {
        return false;
    }
}
