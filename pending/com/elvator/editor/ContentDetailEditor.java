package com.elvator.editor;

import android.content.Context;

/**
 * Placeholder so that HelpFragment builds before part B of the "Screen framework" issue brings
 * the real ContentDetailEditor into the build. The real class, once built, replaces this one;
 * then delete this file.
 */
public class ContentDetailEditor {
    public static void show(Context context, String text, String title) {
    }
}
