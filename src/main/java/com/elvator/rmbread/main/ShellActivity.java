/*
 * Hosts a single list fragment chosen by the integer "mode" extra, and provides static helpers for
 * launching it. launch sends modes 1 to 3 to the magnifier or capture activities and everything
 * else here; onCreate maps the mode to a fragment and enters it. Modes with no case start with no
 * fragment. Back handling guards unsaved video recordings and open recognition conversations, and
 * releasing the delete key turns into a right fling on the current page.
 */
package com.elvator.rmbread.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.rmbread.CaptureActivity;
import com.elvator.rmbread.MagnifierActivity;
import com.elvator.rmbread.face.CameraSettingsFragment;
import com.elvator.rmbread.main.facecamera.AboutFragment;
import com.elvator.rmbread.main.facecamera.BarcodeMenuFragment;
import com.elvator.rmbread.main.facecamera.HelpFragment;
import com.elvator.rmbread.main.facecamera.LoginFragment;
import com.elvator.rmbread.main.facecamera.ModeSelectFragment;
import com.elvator.rmbread.main.facecamera.OcrSettingsFragment;
import com.elvator.rmbread.main.facecamera.RecognizeRecordFragment;
import com.elvator.rmbread.main.facecamera.RecognizeTalkFragment;
import com.elvator.rmbread.main.facecamera.SettingsFragment;
import com.elvator.rmbread.main.facecamera.VideoRecordFragment;
import com.elvator.rmbread.main.recognition.RecognitionSession;
import com.elvator.rmbread.ocr.fragment.OcrListFragment;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public class ShellActivity extends CommonListActivity {
	public static final int IMAGE_RECOGNITION = 2;
	public static final int SETTINGS = 6;
	public static final int ABOUT = 7;
	public static final int VIDEO_RECORD = 9;
	public static final int MODE_SELECT = 10;
	public static final int EXCHANGE_TALK = 11;
	public static final int CAMERA_SETTINGS = 12;
	public static final int RECOGNIZE_DEDUCT_RECORD = 13;
	public static final int LOGIN = 14;
	public static final int API_SETTINGS = 15;
	public static final int HELP = 16;

	/**
	 * Finishes the given activity with RESULT_OK and puts the action in the "video_op_action"
	 * extra for the caller.
	 */
	public static void finishWithResult(Activity activity, int action) {
		Intent intent = new Intent();
		intent.putExtra("video_op_action", action);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	/**
	 * Modes 1, 2 and 3 never reach this activity. For example, IMAGE_RECOGNITION (2) opens
	 * CaptureActivity with mode 2, while SETTINGS (6) starts this activity, which enters
	 * SettingsFragment.
	 */
	public static void launch(Context context, int mode) {
		switch (mode) {
		case 1: // 放大镜
			context.startActivity(new Intent(context, MagnifierActivity.class));
			break;

		case IMAGE_RECOGNITION:
			launchCapture(context, 2);
			break;
			
		case 3:
			launchCapture(context, 3);
			break;
			
		default:
			Intent intent = new Intent(context, ShellActivity.class);
			intent.putExtra("mode", mode);
			context.startActivity(intent);
			break;
		}
	}

	/**
	 * Unlike launch, this always starts this activity; params is read only by the EXCHANGE_TALK
	 * case, which parses it as JSON.
	 */
	public static void launchWithParams(Context context, int mode, String params) {
		Intent intent = new Intent(context, ShellActivity.class);
		intent.putExtra("mode", mode);
		intent.putExtra("params", params);
		context.startActivity(intent);
	}

	private static void launchCapture(Context context, int mode) {
		Intent intent = new Intent(context, CaptureActivity.class);
		intent.putExtra("mode", mode);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		CommonListFragment fragment = getCurrentFragment();
		// If confirmExitIfUnsaved returns false, the back press is swallowed and the recording
		// screen stays open.
		if (fragment instanceof VideoRecordFragment) {
			boolean exit = ((VideoRecordFragment) fragment).confirmExitIfUnsaved();
			if (!exit) {
				return;
			}
		} else if (fragment instanceof RecognizeTalkFragment
				&& fragment.getActivity().mCurrentLevel == 1) {
			// At level 1 the shared recognition session is closed and the stop is spoken before
			// the normal back handling runs.
			RecognitionSession.getInstance().close();
			Utils.forceSpeak("停止对话", true);
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extra, mode defaults to 0, which opens BarcodeMenuFragment.
		int mode = getIntent().getIntExtra("mode", 0);
		String params = getIntent().getStringExtra("params");
		CommonListFragment fragment = null;
		switch (mode) {
		case 0:
			fragment = new BarcodeMenuFragment(this);
			break;
		case SETTINGS:
			fragment = new SettingsFragment(this);
			break;
		case ABOUT:
			fragment = new AboutFragment(this);
			break;
		case 8:
			fragment = new OcrSettingsFragment(this);
			break;
		case VIDEO_RECORD:
			fragment = new VideoRecordFragment(this);
			break;
		case MODE_SELECT:
			fragment = new ModeSelectFragment(this);
			break;
		case EXCHANGE_TALK:
			// The keys are read as spelled, including "columId"; getIntValue gives 0 for any
			// missing int key.
			JSONObject paramsJson = JSON.parseObject(params);
			int columnId = paramsJson.getIntValue("columId");
			int dataType = paramsJson.getIntValue("data_type");
			int mainType = paramsJson.getIntValue("main_type");
			String url = paramsJson.getString("url");
			int duration = paramsJson.getIntValue("duration");
			fragment = new RecognizeTalkFragment(this, columnId, mainType, dataType, url, duration);
			break;
		case CAMERA_SETTINGS:
			fragment = new CameraSettingsFragment(this, false);
			break;
		case RECOGNIZE_DEDUCT_RECORD:
			fragment = new RecognizeRecordFragment(this);
			break;
		case LOGIN:
			fragment = new LoginFragment(this);
			break;
		case API_SETTINGS:
			// Same fragment as CAMERA_SETTINGS, but constructed with true instead of false.
			fragment = new CameraSettingsFragment(this, true);
			break;
		case HELP:
			fragment = new HelpFragment(this);
			break;
		}
		// A mode with no case leaves fragment null, so nothing is entered.
		if (fragment != null) {
			enter(fragment);
		}
		// A finger held on a record list switches its multi-select, as in OcrRecordActivity.
		mListView.setGestureListener(23, (event, info) -> {
			if (getCurrentFragment() instanceof OcrListFragment) {
				((OcrListFragment) getCurrentFragment()).toggleMultiMode();
			}
		});
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			// Releasing delete sends a right fling to the current level's page; the event still
			// goes on to the base class afterwards.
			CommonListFragment fragment = getCurrentLevel().getCurrentPage();
			if (fragment != null) {
				fragment.onRightFling();
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}
