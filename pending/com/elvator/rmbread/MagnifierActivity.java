package com.elvator.rmbread;

import android.app.Activity;

/**
 * Placeholder so that ShellActivity builds before the "Tools" issue brings the real
 * MagnifierActivity into the build. The real class, once built, replaces this one; then delete
 * this file.
 */
public class MagnifierActivity extends Activity {
}
