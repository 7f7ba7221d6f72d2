package com.elvator.rmbread;

import android.app.Activity;

/**
 * Placeholder so that ShellActivity builds before the "Tools" issue brings the real
 * CaptureActivity into the build. The real class, once built, replaces this one; then delete this
 * file.
 */
public class CaptureActivity extends Activity {
}
