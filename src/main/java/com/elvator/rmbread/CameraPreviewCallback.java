/*
 * Passes one camera preview frame to the Handler that setPreviewHandler last registered. If the
 * camera resolution is known, the frame goes out with width in arg1, height in arg2 and the bytes
 * in obj. The handler is then cleared, so later frames are dropped until a new one is registered.
 */
package com.elvator.rmbread;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

final class CameraPreviewCallback implements Camera.PreviewCallback {

  private final CameraConfiguration cameraConfig;
  private Handler previewHandler;
  private int previewMessage;

  CameraPreviewCallback(CameraConfiguration cameraConfig) {
    this.cameraConfig = cameraConfig;
  }

  void setPreviewHandler(Handler previewHandler, int previewMessage) {
    this.previewHandler = previewHandler;
    this.previewMessage = previewMessage;
  }

  Handler getPreviewHandler() {
    return previewHandler;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {  	
    Point cameraResolution = cameraConfig.getCameraResolution();//获取camera获取的图像大小
    // Copied to a local so the null check and the send use the same reference.
    Handler thePreviewHandler = previewHandler;
    if (cameraResolution != null && thePreviewHandler != null) {
      Message message = thePreviewHandler.obtainMessage(previewMessage, cameraResolution.x,
          cameraResolution.y, data);
      message.sendToTarget();//将图像数据信息发送给预览handler,这时的data存放的是NV21格式的图像数据
      previewHandler = null;
    }
  }

}
