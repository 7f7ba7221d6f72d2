package com.elvator.rmbread.ocr.posttask;

import android.app.Activity;

/**
 * Placeholder so that ToolsActivity builds before part B of the "Screen framework" issue brings
 * the real AsyncTaskDialog into the build. The real class, once built, replaces this one; then
 * delete this file.
 */
public class AsyncTaskDialog {
    public static void open(Activity activity, String title, String message, IAsyncTask task, boolean needSpeak) {
    }
}
