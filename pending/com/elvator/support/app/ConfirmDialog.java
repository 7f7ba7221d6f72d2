package com.elvator.support.app;

import android.app.Activity;

import util.callback.Callback;

/**
 * Placeholder so that OcrSettings builds before the "Screen framework" issue writes the real
 * ConfirmDialog. The real class, once built, replaces this one; then delete this file.
 */
public class ConfirmDialog {
    public static void open(Activity activity, String message, Callback<Boolean> callback) {
    }
}
