package com.elvator.rmbread;

import android.app.Activity;

/**
 * Placeholder so that MainActivity, which starts it, builds before the "Home camera" issue brings
 * the real HomeActivity into the build. The real class, once built, replaces this one; then
 * delete this file.
 */
public class HomeActivity extends Activity {
}
