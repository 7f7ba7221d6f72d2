package com.elvator.rmbread.main.activity;

import android.app.Activity;

/**
 * Placeholder so that OcrSettingsFragment builds before the "AI description, scene Q&A and text
 * recognition" issue brings the real OcrRecordActivity into the build. The real class, once
 * built, replaces this one; then delete this file.
 */
public class OcrRecordActivity extends Activity {
}
