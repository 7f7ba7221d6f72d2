/*
 * Runs the scan loop on the thread that creates it. Construction starts a DecodeThread and camera
 * preview, then requests the first frame for the decode thread's handler. decode_failed requests
 * another frame at once, decode_succeeded hands over to the activity's resetAndRestart, and
 * restart_preview requests a frame only from the SUCCESS state. quitSynchronously stops preview,
 * asks the decode thread to quit, waits briefly and drops pending results.
 */
package com.elvator.rmbread;

import android.os.Handler;
import android.os.Message;

/**
 * 处理碟上来的扫描相关消息
 * 包括阅读扫描图像缓存数据
 *
 */
public final class CaptureHandler extends Handler {

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private DecodeState state;
	private final CameraManager cameraManager;

	private static enum DecodeState {
		PREVIEW, SUCCESS, DONE
	}

	CaptureHandler(CaptureActivity activity, CameraManager cameraManager) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, null);
		decodeThread.start();
		// Starting in SUCCESS lets restartPreviewAndDecode pass its guard and request the first
		// frame.
		state = DecodeState.SUCCESS;

		// 启动相机预览并开始解码
		this.cameraManager = cameraManager;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.restart_preview:
			restartPreviewAndDecode();
			break;
		case R.id.decode_succeeded:
			state = DecodeState.SUCCESS;
			activity.resetAndRestart();
			break;
		case R.id.decode_failed:
			// We're decoding as fast as possible, so when one decode fails,
			// start another.
			state = DecodeState.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(),
					R.id.decode);
			break;
		}
	}

	public void quitSynchronously() {
		state = DecodeState.DONE;
		cameraManager.stopPreview();
		// The decode thread's handler answers quit by stopping its Looper, which lets the join
		// below return.
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			// 等待解码线程结束，最多500毫秒
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		// In PREVIEW a frame has already been requested, so a repeated restart_preview does
		// nothing.
		if (state == DecodeState.SUCCESS) {
			state = DecodeState.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(),
					R.id.decode);// 请求预览帧和解码
		}
	}

}
