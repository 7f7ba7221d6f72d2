package com.elvator.rmbread.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Placeholder so that OcrSettings builds before the "Screen framework" issue brings the real
 * ShellActivity into the build. The real class, once built, replaces this one; then delete this
 * file.
 */
public class ShellActivity extends Activity {
    public static void launch(Context context, int mode) {
        context.startActivity(new Intent(context, ShellActivity.class).putExtra("mode", mode));
    }
}
