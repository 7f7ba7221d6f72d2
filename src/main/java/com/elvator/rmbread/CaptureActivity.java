/*
 * Runs a camera preview screen whose behaviour is chosen by the intent's mode. It speaks a start
 * prompt, wires touch gestures and hardware keys to the flash, camera switching and exit, and
 * hands decoding to a CaptureHandler. The camera opens only once a surface exists, either from
 * surfaceCreated or directly in onResume when the surface survived a pause. onPause tears down the
 * handler, timer, beeper and driver again. Other code reaches back through getCaptureHandler,
 * sendDecodeSucceeded, restartPreview and playBeep; the two senders do nothing while the handler
 * is null.
 */
package com.elvator.rmbread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elvator.common.DebugLog;
import com.elvator.common.MessageHelper;
import com.elvator.common.gesture.TouchGestureDetector;
import com.elvator.common.gesture.TouchGestureHelper;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.ocr.helper.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Static, so it outlives each screen for the life of the process; once any instance reaches
	 * markSurfaceReady it stays true.
	 */
	private static boolean cameraInitDone = false;

	private CameraManager cameraManager;
	private CaptureHandler captureHandler;
	/**
	 * Tracks whether the preview surface currently exists; onResume reads it to choose between
	 * opening the camera at once and waiting for surfaceCreated.
	 */
	private boolean hasSurface;
	private InactivityTimer inactivityTimer;

	private BeepManager beepManager;

	private SurfaceView previewView;

	int mode = 0; // 0-识别钞票 1/2-识别颜色 3-检测环境亮度 4-查找光源
	// 5-识别条码标签 6-标志条码标签 8-识别文字
	int timeoutDelay = 2000;
	/**
	 * Only mode 4 sets this in onCreate; scheduleAutoRestart keeps rescheduling itself while it is
	 * true.
	 */
	boolean autoRestart = false;
	/**
	 * Mode 4: how long, in ms, until the next beep; the more bright light DecodeHandler sees, the
	 * shorter.
	 */
	int beepInterval = 2000;

	Handler restartHandler = new Handler();

	public void playBeep() {
		beepManager.playBeep();
	}

	/**
	 * Does nothing while captureHandler is null, for example after onPause or after a failed
	 * camera init.
	 */
	public void sendDecodeSucceeded(int delayMillis) {
		Handler handler = getCaptureHandler();
		if (handler != null) {
			Message message = Message.obtain(handler, R.id.decode_succeeded, null);
			handler.sendMessageDelayed(message, delayMillis);
		}
	}

	public void scheduleAutoRestart() {
		// Removing first keeps at most one pending restart. The runnable reschedules itself, so
		// with the default 2000 ms delay it fires every 2 s while autoRestart stays true, until
		// onDestroy removes it.
		restartHandler.removeCallbacks(restartRunnable);
		if (autoRestart) {
			restartHandler.postDelayed(restartRunnable, timeoutDelay);
		}
	}

	public Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			scheduleAutoRestart();
		}
	};

	CameraManager getCameraManager() {
		return cameraManager;
	}

	public Handler getCaptureHandler() {
		return captureHandler;
	}

	/**
	 * Restarts the inactivity countdown before asking the handler to restart the preview, so the
	 * idle timer starts over with each restart.
	 */
	public void resetAndRestart() {
		inactivityTimer.restartTask();
		restartPreview();
	}

	public void restartPreview() {
		// Read into a local once, so the null check and the send use the same reference even if
		// onPause clears the field in between.
		CaptureHandler handler = captureHandler;
		if (handler != null) {
			handler.sendEmptyMessage(R.id.restart_preview);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 schedules decode_succeeded one second later, whatever the result code;
		// other request codes do nothing here.
		if (requestCode == 1) {
			sendDecodeSucceeded(1000); // 1s
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.capture);

		previewView = findViewById(R.id.preview_view);

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);

		// Defaults to 0, banknote recognition, when the intent carries no mode.
		mode = getIntent().getIntExtra("mode", 0);

		String modePrompt = null;
		switch (mode) {
			case 0:
				// With spoken prompts turned on in FaceSettings, the long guidance is used,
				// otherwise the short form; modes 5 and 6 follow the same rule.
				modePrompt = FaceSettings.isSpeakPrompt(this)
						? "开始识别钞票，请将钱币平摊在手中，把手机背面贴近钱币并慢慢移开，找到适合的识别距离，如光线较暗，请按音量件打开闪光灯"
						: "开始识别钞票";
				break;
			case 1:
			case 2:
				findViewById(R.id.icon_focus).setVisibility(View.VISIBLE);
				modePrompt = "开始识别颜色";
				break;
			case 5:
				modePrompt = FaceSettings.isSpeakPrompt(this)
						? "开始识别条码标签，请把摄像头对准要识别的条码标签"
						: "开始识别条码标签";
				break;
			case 6:
				modePrompt = FaceSettings.isSpeakPrompt(this)
						? "开始标志条码标签，请把摄像头对准要标记的条码标签"
						: "开始标志条码标签";
				break;
			case 3:
				modePrompt = "开始检测环境亮度";
				break;
			case 4:
				autoRestart = true;
				timeoutDelay = 2000;
				scheduleAutoRestart();
				modePrompt = "开始查找光源";
				break;
			case 7:
				break;
			case 8:
				modePrompt = "请把摄像头对准要识别的文字";
				break;
		}

		// 其他模式不播报提示
		if (modePrompt != null) {
			Utils.speakDefault(modePrompt);
		}

		TouchGestureHelper touchHelper = new TouchGestureHelper(this, previewView);
		touchHelper.setDefaultActionsEnabled(false);
		// Gesture 2 toggles the flash in every mode, gesture 1 switches cameras only in colour
		// modes 1 and 2, and gesture 3 closes the screen.
		touchHelper.registerAction(2, new TouchGestureHelper.OnTouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent eventObject, TouchGestureDetector.GestureInfo touchEvent) {
				cameraManager.toggleFlash();
			}
		});
		touchHelper.registerAction(1, new TouchGestureHelper.OnTouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent eventObject, TouchGestureDetector.GestureInfo touchEvent) {
				if (mode == 1 || mode == 2) {
					cameraManager.switchCamera(previewView.getHolder());
				}
			}
		});
		touchHelper.registerAction(3, new TouchGestureHelper.OnTouchActionListener() { // 退出
			@Override
			public void onTouchActionPerformed(MotionEvent eventObject, TouchGestureDetector.GestureInfo touchEvent) {
				finish();
				MessageHelper.getInstance().speakImmediately("退出");
			}
		});
	}

	private MenuItem[] menuItems = new MenuItem[14];

	public String[] menuTitles = { "1a", "1b", "5a", "5b", "10a", "10b", "20a", "20b", "50a", "50b", "100a", "100b", "100c", "100d" };
	public boolean flashEnabled = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item per title; menuItems and menuTitles both hold 14 entries, so index i stays
		// in range for both.
		for (int i = 0; i < menuItems.length; ++i) {
			menuItems[i] = menu.add(menuTitles[i]);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		measuredFrameCount = 0;
		inactivityTimer.onPause();
		// The self-rescheduling restart would otherwise keep the finished screen alive.
		restartHandler.removeCallbacks(restartRunnable);
		super.onDestroy();
	}

	public int measuredFrameCount = 0;

	private static String[] imgNames = { "一元", "五元", "十元", "二十", "五十", "百元", "百元" };
	private static String[] flipNames = { "正面", "反面" };

	private static List<ImageView> imageViews = new ArrayList<>();
	private static List<Bitmap> playingBitmaps = new ArrayList<>();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.log("Util_", "Enter into onKeyDown and this keycode is:" + keyCode);
		switch (keyCode) {
			// Back closes the screen with RESULT_CANCELED and consumes the key.
			case KeyEvent.KEYCODE_BACK: {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				// Both volume keys toggle the torch and are consumed, so they never change the
				// volume; the spoken result names the new state.
				String result = "";
				if (cameraManager.isTorchOn()) {
					cameraManager.setTorch(false);
					result = "关闭闪光灯";
				} else {
					cameraManager.setTorch(true);
					result = "打开闪光灯";
				}
				Utils.speakDefault(result);
				return true;
			}
			// Camera, enter and focus keys are swallowed, so they have no effect on this screen.
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_FOCUS:
				return true;
			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		for (int i = 0; i < menuItems.length; ++i) {
			if (menuItems[i] == item) {
				break;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		// The handler is stopped and cleared before the driver closes, so later
		// sendDecodeSucceeded or restartPreview calls find null and do nothing.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		inactivityTimer.shutdown();
		beepManager.close();
		cameraManager.closeDriver();
		// Only while no surface exists is the callback still waiting; it is removed here, and
		// onResume adds it again.
		if (!hasSurface) {
			SurfaceView surfaceView = findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();

		// A fresh CameraManager is made on every resume because onPause closed the previous
		// driver.
		cameraManager = new CameraManager(getApplication());

		captureHandler = null;

		previewView = findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = previewView.getHolder();
		surfaceHolder.setKeepScreenOn(true);
		previewView.setFocusable(true);
		previewView.setBackgroundColor(0x28);
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
			markSurfaceReady();
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
		}

		beepManager.ensurePlayer();
		inactivityTimer.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guarded so that a second surfaceCreated while the flag is already set does not
		// initialize the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
			markSurfaceReady();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// An already open camera is left as it is, keeping the existing handler.
		if (cameraManager.isOpen()) {
			return;
		}
		try {
			cameraManager.initCamera(surfaceHolder);
			// The handler is only made once the camera has opened; if initCamera throws, it stays
			// null and the same failure message is spoken for both exception types.
			if (captureHandler == null) {
				captureHandler = new CaptureHandler(this, cameraManager);
			}
		} catch (IOException ioe) {
			Utils.forceSpeakDefault("摄像头打开失败，请检查手机拍照权限！");
		} catch (RuntimeException e) {
			Utils.forceSpeakDefault("摄像头打开失败，请检查手机拍照权限！");
		}
	}

	private void markSurfaceReady() {
		if (!cameraInitDone) {
			cameraInitDone = true;
		}
	}
}
