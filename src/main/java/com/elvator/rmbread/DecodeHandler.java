/*
 * Handles preview frames on the decode thread and chooses the work by activity.mode. Modes 5 and 6
 * read a barcode and then speak its title or ask for one. Modes 1 and 2 name the central color,
 * mode 3 speaks an average brightness level, and mode 4 counts near-white pixels to set
 * activity.beepInterval. Modes 0 and 7 only clear flashEnabled. Frames arrive as decode messages
 * with width and height in arg1 and arg2. Most working paths end by calling
 * activity.sendDecodeSucceeded with a delay, either directly or once speech ends, and a quit
 * message stops the looper.
 */
package com.elvator.rmbread;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import com.elvator.common.DebugLog;

import java.util.ArrayList;

/**
 * 解码处理类
 *
 */
final class DecodeHandler extends Handler {
	private final CaptureActivity activity;
	/**
	 * Cleared by quit; after that, later messages are ignored, including frames already queued.
	 */
	private boolean running = true;
	/**
	 * One reader serves every frame on the decode thread.
	 */
	private final MultiFormatReader reader;
	/**
	 * Stays -1 until the first average-brightness frame is measured.
	 */
	private int brightnessLevel = -1;

	DecodeHandler(CaptureActivity activity) {
		// 创建后未被使用
		new ArrayList<byte[]>();
		reader = new MultiFormatReader();
		this.activity = activity;
	}			

	/**
	 * Level 0 gets a fixed phrase for total darkness; any other level is spoken as an index
	 * followed by its number.
	 */
	private String levelText(int level) {
		if (level == 0) {
			return "漆黑一片";
		}
		return "光照强度指数" + level;
	}
	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		switch (message.what) {
		case R.id.decode:
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case R.id.quit:
			running = false;
			// Stops this thread's Looper, which lets DecodeThread.run return and the thread end.
			Looper.myLooper().quit();
			break;
		}
	}

	/**
	 * 按当前模式处理一帧预览数据
	 *
	 * @param data
	 *            传入的图像数据
	 * @param width
	 * @param height
	 */
	private void decode(byte[] data, int width, int height) {
		/**
		 *  相机预览设置的格式为ImageFormat.NV21 采集到的数据  对每个颜色分量使用 8 个比特进行编码，像素值范围为0-255.
		 * 图像占用width*height*1.5 个字节，前部width*height为亮度信号（就是黑白灰度值），
		 * 后部width*height*0.5为交替出现的U分量，V分量；由于2x2大小区域的4个像素共享一组 UV，
		 * 所以 UV 在x和y方向上都只有一半大。由2维坐标(row,col)定位到1维数组index的方法是：(width*row+col)*1
		 */
		Log.e("Util_", "[decode]=========width:"+width+" height:"+height);
		// Modes 0 and 7 call no sendDecodeSucceeded here, and a mode outside 0-7 does nothing.
		if (activity.mode == 0) {
			if (activity.flashEnabled) {
				prepareCapture(data, width, height);
				activity.flashEnabled = false;
			} else {
				prepareFocus(data, width, height);
			}
		} else if (activity.mode == 1 || 
				activity.mode == 2) {
			detectColorFrame(data, width, height);
		} else if (activity.mode == 3) {
			measureAverageBrightness(data, width, height);
		} else if (activity.mode == 4) {
			measureBrightness(data, width, height);
		} else if (activity.mode == 5 || 
				activity.mode == 6) {
			decodeBarcode(data, width, height, activity.mode);
		} else if (activity.mode == 7) {
			if (activity.flashEnabled) {
				activity.flashEnabled = false;
			}
		}
	}
	
	private void decodeBarcode(byte[] data, int width, int height, int mode) {
		// The beep plays for every frame taken in a barcode mode, whether a barcode is found or
		// not.
		activity.playBeep();
		Result rawResult = null;  
		  
        // A null source skips decoding and counts as no barcode.
        LuminanceSource source = activity.getCameraManager().buildLuminanceSource(data, width, height);
        if (source != null) {
        	BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
            	// NotFoundException means no barcode in this frame. The reader is reset in finally
            	// so no state carries into the next frame.
            	rawResult = reader.decode(bitmap);
            } catch (NotFoundException re) {
            	;
            } finally {
            	reader.reset();
            }
        }
		
		if (rawResult != null) {
			// Result.toString() gives the decoded text, which is the key for looking up titles.
			String barcode = rawResult.toString();
			String title = BarcodeDao.getInstance().getTitle(barcode);
			// Mode 6 names labels: an unknown barcode opens BarcodeNameCompose with request code 1
			// and sends no decode result, while a known one is announced with its title. Other
			// modes only announce.
			if (mode == 6) {
				if (title == null) {
					Intent intent = new Intent(activity, BarcodeNameCompose.class);
					intent.putExtra("barcode", barcode);
					activity.startActivityForResult(intent, 1);	
				} else {
					DMRMBApplication.getInstance().speakUrgent("此标签已标记为:" + title);
					activity.sendDecodeSucceeded(1000);
				}
			} else {
				if (title != null) {
					DMRMBApplication.getInstance().speakUrgent("[p300]" + title);	
				} else {
					DMRMBApplication.getInstance().speakUrgent("此标签尚未标记");
				}
				activity.sendDecodeSucceeded(1000);
			}
		} else {
			// No barcode: sendDecodeSucceeded with zero delay, compared with 1000 ms after an
			// announcement.
			activity.sendDecodeSucceeded(0);
		}
	}
	
	/**
	 * Maps a 0-100 brightness to levels 0-10. Below 5 gives 0; otherwise the result is (brightness
	 * - 5) divided by ten and rounded up. Examples: 5 gives 9 / 10 = 0, 6 gives 1, 15 gives 1, 16
	 * gives 2, 100 gives 10.
	 */
	private int toLevel(int brightness) {
		if (brightness < 5) {
			return 0;
		}
		
		int result = (brightness - 5) + 9;
		result /= 10;
		return result;
	}

	private void detectColorFrame(byte[] rawBinaryData, int width, int height) {
		// The label is both spoken and shown, with a 2000 ms delay passed on.
		String result =  ColorDetector.getInstance().detectColor(rawBinaryData, width, height);
		DMRMBApplication.getInstance().speakUrgent(result);
		Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		activity.sendDecodeSucceeded(2000);
	}
	
	private void measureBrightness(byte[] rawBinaryData, int width, int height) {
		// Counted over the whole frame, not only a central area.
		int count = 0;
		int rowStride = width;
        for (int i = 0; i != height; i++) {
            for (int j = 0; j != width; j++) {
                if (i < 0 || i > height || j < 0|| j > width) {
                    continue;
                }
                // NV21 luma for row i, column j. The chroma pair for its 2x2 block follows at
                // width*height + (i/2)*width + (j/2)*2.
                int y = rawBinaryData[i * rowStride + j * 1] & 0xff;
                int cb = (rawBinaryData[rowStride * height + i / 2 * rowStride + j / 2 * 2] & 0xff) - 128;
                int cr = (rawBinaryData[rowStride * height + i / 2 * rowStride + j / 2 * 2 + 1] & 0xff) - 128;
                int r = y + cb + (cb >> 1) + (cb >> 2) + (cb >> 6);
                int g = y - (cb >> 2) + (cb >> 4) + (cb >> 5) - (cr >> 1) + (cr >> 3) + (cr >> 4) + (cr >> 5);
                int b = y + cr + (cr >> 2) + (cr >> 3) + (cr >> 5);
                r = Math.max(Math.min(r, 255), 0);
                g = Math.max(Math.min(g, 255), 0);
                b = Math.max(Math.min(b, 255), 0);
                
                // 统计三个分量都接近最大值的像素
				if (Math.min(r, Math.min(g, b)) > 250) {
					count++;
				}
            }
        }
        // More near-white pixels give a shorter beepInterval: above 6400 → 50, above 2500 → 1000,
        // above 900 → 1500, otherwise 2000.
        if (count > 6400) {
        	activity.beepInterval = 50;
        } else if (count > 2500) {
        	activity.beepInterval = 1000;
        } else if (count > 900){
        	activity.beepInterval = 1500;
        } else {
        	activity.beepInterval = 2000;
        }
        activity.scheduleAutoRestart();
        activity.sendDecodeSucceeded(1000);
	}
	
	private void measureAverageBrightness(byte[] rawBinaryData, int width, int height) {
		double bright = 0;
		int rowStride = width;
        for (int i = 0; i != height; i++) {
            for (int j = 0; j != width; j++) {
                if (i < 0 || i > height || j < 0|| j > width) {
                    continue;
                }
                int y = rawBinaryData[i * rowStride + j * 1] & 0xff;
                int cb = (rawBinaryData[rowStride * height + i / 2 * rowStride + j / 2 * 2] & 0xff) - 128;
                int cr = (rawBinaryData[rowStride * height + i / 2 * rowStride + j / 2 * 2 + 1] & 0xff) - 128;
                int r = y + cb + (cb >> 1) + (cb >> 2) + (cb >> 6);
                int g = y - (cb >> 2) + (cb >> 4) + (cb >> 5) - (cr >> 1) + (cr >> 3) + (cr >> 4) + (cr >> 5);
                int b = y + cr + (cr >> 2) + (cr >> 3) + (cr >> 5);
                r = Math.max(Math.min(r, 255), 0);
                g = Math.max(Math.min(g, 255), 0);
                b = Math.max(Math.min(b, 255), 0);
                
                int max = Math.max(r, Math.max(g, b));
				int min = Math.min(r, Math.min(g, b));
				// Per-pixel HSL lightness. (max + min) / 2 is integer division, so an odd sum
				// loses half a step before it is scaled to 0..1.
				bright += (max + min) / 2 / 255f;
            }
        }
        
        // Dividing by the pixel count makes bright a mean lightness in 0..1, and bright * 100 is
        // truncated before toLevel. Example: if every pixel has max 200 and min 100, each adds 150
        // / 255 ≈ 0.588, giving 58 and level 6.
        bright /= (width * height);
        brightnessLevel = toLevel((int) (bright * 100));
        // While measuredFrameCount is below 1, the frame is only counted. Later frames are spoken,
        // and the next frame is requested only after speech ends.
        if (activity.measuredFrameCount < 1) {
        	activity.measuredFrameCount++;
        	activity.sendDecodeSucceeded(1000);
        } else {
        	DMRMBApplication.getInstance().speak(levelText(brightnessLevel), new Runnable() {
				
				@Override
				public void run() {
					activity.sendDecodeSucceeded(1000);				
				}
			});
        }
        DebugLog.log("UtilDebug", "value:" + levelText(brightnessLevel));
	}

	private void prepareFocus(byte[] rawBinaryData, int width, int height) {
	}

	private void prepareCapture(byte[] rawBinaryData, int width, int height) {
		
	}
}
