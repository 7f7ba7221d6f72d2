package com.elvator.support.ui;

import com.elvator.common.TouchFormActivity;

/**
 * Placeholder so that OcrSettings builds before the "Screen framework" issue writes the real
 * CommonListActivity. The real class, once built, replaces this one; then delete this file.
 */
public class CommonListActivity extends TouchFormActivity {
    public void enter(Object fragment) {
    }
}
