/*
 * Hosts the camera preview surface. Creating the surface opens the camera through the
 * CameraRecorder singleton and starts the preview on this view's holder, and destroying the
 * surface releases the camera. Each size change resizes the view to match the preview. The holder
 * is taken once in the constructor and is shared by the callbacks and by getSurfaceHolder.
 * fitToPreview reads the parameters of the camera opened in surfaceCreated, so its preview-based
 * sizing depends on that callback having run first.
 */
package com.elvator.rmbread.face;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.elvator.rmbread.face.util.ScreenHelper;

@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
	Context context;
	SurfaceHolder holder;
	
	@SuppressWarnings("deprecation")
	public CameraSurfaceView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		holder = getHolder();//获取holder
		setFocusable(true);
		setBackgroundColor(0x28);
		holder.setFormat(PixelFormat.TRANSPARENT); // 设置透明格式
		holder.setKeepScreenOn(true);//屏幕常亮
		holder.addCallback(this);//添加回调
	}
	
	public SurfaceHolder getSurfaceHolder(){
		return holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		fitToPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera has to be open before startPreview can bind it to the surface.
		CameraRecorder.getInstance().openCamera();
		CameraRecorder.getInstance().startPreview(this.holder, context);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		CameraRecorder.getInstance().releaseCamera();
	}
	
	  // 调整预览尺寸
	  private void fitToPreview() {
	    Camera.Parameters parameters = CameraRecorder.getInstance().getParameters();
	    Camera.Size previewSize = (parameters == null) ? null : parameters.getPreviewSize();
	    Point screenSize = ScreenHelper.getScreenSize(context);
	    ViewGroup.LayoutParams layoutParams = getLayoutParams();
	    // Example: a 640x480 preview on a 1080x1920 screen gives a factor of 1.777…, so the view
	    // becomes 640 wide and 853 high. With no camera parameters the view simply fills the
	    // screen.
	    if (previewSize != null) {
	      // 宽度取预览宽度，高度按屏幕宽高比缩放
	      double factor = (double) screenSize.y / screenSize.x;
	      layoutParams.width = previewSize.width;
	      layoutParams.height = (int) (previewSize.height * factor);
	    } else {
	      layoutParams.width = screenSize.x;
	      layoutParams.height = screenSize.y;
	    }
	    setLayoutParams(layoutParams);
	  }
}
