package com.elvator.rmbread.main;

import android.app.Activity;

/**
 * Placeholder so that MainHelper builds before the "Account" issue brings the real MineActivity
 * into the build. The real class, once built, replaces this one; then delete this file.
 */
public class MineActivity extends Activity {
}
