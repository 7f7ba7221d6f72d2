/*
 * Owns one Camera and its preview for frame decoding. initCamera opens and configures the camera,
 * startPreview begins the preview and creates a fresh AutoFocusManager, and requestPreviewFrame
 * routes one frame to a Handler after the next focus attempt. stopPreview and closeDriver undo
 * these steps in reverse order. switchCamera runs the whole sequence on the other camera id, and
 * the torch is driven either through the configuration object or by flipping flash modes directly.
 */
package com.elvator.rmbread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import lib.image.source.YuvImageSource;

import com.elvator.rmbread.ocr.enumrate.ModelCameraDuration;
import com.elvator.rmbread.ocr.helper.Utils;

import java.io.IOException;
import java.util.List;

public final class CameraManager {

    private final Context context;
    private final CameraConfiguration configManager;
    private Camera camera;
    private AutoFocusManager autoFocusManager;
    private boolean initialized;
    private boolean previewing;
    private int cameraId = 0;//0:后置  1：前置
    private boolean torchEnabled = false;//当前闪光灯的状态
    private final CameraPreviewCallback previewCallback;

    public CameraManager(Context context) {
        this.context = context;
        this.configManager = new CameraConfiguration(context);
        previewCallback = new CameraPreviewCallback(configManager);
    }


    /**
     * The crop rectangle spans the whole frame, so the returned source covers every pixel of data,
     * given width and height of the frame itself.
     */
    public YuvImageSource buildLuminanceSource(byte[] data, int width, int height) {

        Rect rect = new Rect();
        rect.set(0, 0, width, height);

        return  new YuvImageSource(data,
                width, height,
                rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Does nothing unless a camera is open and previewing. The handler and message are stored
     * first, then a frame is marked as wanted and focus restarted; the frame arrives when that
     * focus attempt ends.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewCallback.setPreviewHandler(handler, message);
            autoFocusManager.requestPreviewCallback();
            autoFocusManager.refocus();
        }
    }

    /**
     * Opens a camera only when none is held, so after switchCamera the one already opened by id is
     * reused. Display orientation comes from the first table entry for camera id 0 and from the
     * second for any other id.
     */
    public synchronized void initCamera(SurfaceHolder holder) throws IOException {

        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = CameraOpener.open();
            if (theCamera == null) throw new IOException();
            camera = theCamera;
        }

        theCamera.setPreviewDisplay(holder);
        int[] degree = ModelCameraDuration.getPreviewDuration();
        if (cameraId == 0) {
            theCamera.setDisplayOrientation(degree[0]);
        } else {
            theCamera.setDisplayOrientation(degree[1]);
        }
        // initFromCamera runs once per opened camera; switchCamera clears the flag so the new
        // camera is read again.
        if (!initialized) {
            initialized = true;
            configManager.initFromCamera(theCamera);
        }

        Camera.Parameters parameters = theCamera.getParameters();
        // If applying the configuration throws, these saved settings are restored and the
        // configuration is applied again with the second argument true; a second failure is
        // swallowed, leaving the camera as it stands.
        String parametersFlattened = parameters == null? null : parameters.flatten(); // Save these, temporarily
        try {
            configManager.applyParameters(theCamera, false);
        } catch (RuntimeException re) {
            // Reset:
            if (parametersFlattened != null) {
                parameters = theCamera.getParameters();
                parameters.unflatten(parametersFlattened);
                try {
                    theCamera.setParameters(parameters);
                    configManager.applyParameters(theCamera, true);
                } catch (RuntimeException re2) {
                    // Well, darn. Give up
                }
            }
        }

    }
    /**
     * Acts only when the wanted state differs from what the configuration reports; focus is
     * cancelled before the flash change and restarted after it.
     */
    public synchronized void setTorch(boolean newSetting) {
        boolean currentSetting = configManager.isTorchOn(camera);
        if (newSetting != currentSetting) {
            if (camera != null) {
                if (autoFocusManager != null) {
                    autoFocusManager.cancelAutoFocus();
                }
                configManager.setTorch(camera, newSetting);
                torchEnabled = newSetting;
                if (autoFocusManager != null) {
                    autoFocusManager.startAutoFocus();
                }
            }
        }
    }
    @SuppressLint("NewApi")
	public synchronized void switchCamera(SurfaceHolder holder)  {
    	// With a single camera there is nothing to switch to, so the user hears a notice and the
    	// current camera keeps running.
    	if (Camera.getNumberOfCameras() == 1) {
    		Utils.speakDefault("您的手机没有前置摄像头，无法切换！");
    		return;
    	}
        // stopPreview drops the frame that the decode loop waits for; the new camera is asked for it.
        Handler waiting = previewCallback.getPreviewHandler();
        stopPreview();
        if (camera != null) {
            camera.release();
            // Dropped at once, so a failed open below leaves no released camera in use.
            camera = null;
        }
        initialized = false;
        try{

            // Flips between ids 0 and 1 before opening, so initCamera below finds a camera already
            // set and does not open another.
            if(cameraId == 0){
                cameraId = 1;
            }else {
                cameraId = 0;
            }
            camera = Camera.open(cameraId);
            initCamera(holder);
            startPreview();
            if (waiting != null) {
                requestPreviewFrame(waiting, R.id.decode);
            }
            Utils.speakDefault(cameraId == 0? "后置摄像头" : "前置摄像头");
        }catch (Exception e){
            e.printStackTrace();
            Utils.forceSpeakDefault("摄像头打开失败，请检查手机拍照权限！");
        }
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void startPreview() {
        Camera theCamera = camera;
        if (theCamera != null && !previewing) {
            theCamera.startPreview();
            previewing = true;
            // A new manager for each preview start; its constructor begins focusing at once.
            autoFocusManager = new AutoFocusManager(context, camera, previewCallback);
        }
    }


    /**
     * Focus is cancelled before the preview stops, and the stored handler is cleared so no later
     * frame goes to it.
     */
    public synchronized void stopPreview() {
        if (autoFocusManager != null) {
            autoFocusManager.cancelAutoFocus();
            autoFocusManager = null;
        }
        if (camera != null && previewing) {
            camera.stopPreview();
            previewCallback.setPreviewHandler(null, 0);
            previewing = false;
        }
    }


    public boolean isTorchOn() {
        return torchEnabled;
    }

    /**
     * Reads the current flash mode and flips it: from off to torch, or to on where torch is not
     * supported; from torch or on to off. Any other mode, or a device without an off mode, returns
     * with no change and no speech.
     */
    public void toggleFlash() {
        if(camera == null || camera.getParameters() == null  || camera.getParameters().getSupportedFlashModes() == null){
            Utils.forceSpeakDefault("前置摄像头不支持闪光灯！");
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String flashMode = camera.getParameters().getFlashMode();
        List<String> supportedFlashModes = camera.getParameters().getSupportedFlashModes();
        String flashString = "";
        if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }

            try {
                camera.setParameters(parameters);
            }catch (Exception e){
                e.printStackTrace();
            }
            flashString = "闪光灯已开启";
            torchEnabled = true;
        }else if(Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode) ||
                Camera.Parameters.FLASH_MODE_ON.equals(flashMode)){
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }else {
                return;
            }
            try {
                camera.setParameters(parameters);
            }catch (Exception e){
                e.printStackTrace();
            }
            flashString = "闪光灯已关闭";
            torchEnabled = false;
        }else{
            return;
        }
        Utils.speakDefault(flashString);
    }
}
