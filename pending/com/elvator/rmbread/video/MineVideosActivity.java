package com.elvator.rmbread.video;

import android.app.Activity;

/**
 * Placeholder so that ToolsActivity builds before the "My videos" issue brings the real
 * MineVideosActivity into the build. The real class, once built, replaces this one; then delete
 * this file.
 */
public class MineVideosActivity extends Activity {
}
