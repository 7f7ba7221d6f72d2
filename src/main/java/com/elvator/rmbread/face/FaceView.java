/*
 * Overlays a marker drawable on each face the camera detects. setFaces stores the latest array and
 * clearFaces drops it, and both force a redraw. onDraw maps each face rectangle from camera
 * coordinates into view coordinates and stretches the drawable over it. The mapping matrix is
 * rebuilt on every draw from the camera facing read from CameraRecorder, so switching cameras
 * needs no extra call here.
 */
package com.elvator.rmbread.face;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.DeviceUtil;

public class FaceView extends ImageView {
	private Paint paint;
	private Camera.Face[] faces;
	/**
	 * The matrix and the rectangle are reused for every face on every draw, so onDraw allocates
	 * nothing per face.
	 */
	private Matrix matrix = new Matrix();
	private RectF faceRect = new RectF();
	private Drawable faceDrawable = null;

	public FaceView(Context context, AttributeSet attr) {
		super(context, attr);
		initPaint();
		faceDrawable = getResources().getDrawable(R.drawable.ic_face_find_2);
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(98, 212, 68));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f);
		paint.setAlpha(180);
	}

	public void clearFaces() {
		faces = null;
		invalidate();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onDraw(Canvas canvas) {
		// With no faces stored nothing is drawn, not even the ImageView's own content, because
		// super.onDraw is skipped as well.
		if (faces == null || faces.length < 1) {
			return;
		}
		
		int cameraFacing = CameraRecorder.getInstance().getCameraFacing();
		boolean mirror = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		
		// Front-camera frames are mirrored. Where DeviceUtil.isDmDevice holds, the front camera is
		// mapped with a 270-degree rotation instead of 90.
		if(DeviceUtil.isDmDevice() && mirror){
			DeviceUtil.configureFocusMatrix(matrix, mirror, 270, getWidth(), getHeight());
		}
		else{
			DeviceUtil.configureFocusMatrix(matrix, mirror, 90, getWidth(), getHeight());
		}

		canvas.save();
		matrix.postRotate(0);
		canvas.rotate(-0);
		for (int i = 0; i < faces.length; i++) {
			// Each face rect is copied into faceRect before mapping, so the Camera.Face objects
			// themselves stay unchanged.
			faceRect.set(faces[i].rect);
			matrix.mapRect(faceRect);
			faceDrawable.setBounds(Math.round(faceRect.left), Math.round(faceRect.top),
					Math.round(faceRect.right), Math.round(faceRect.bottom));
			faceDrawable.draw(canvas);
		}
		canvas.restore();
		// The ImageView's own drawable is painted after the markers, so it lies on top of them.
		super.onDraw(canvas);
	}

	public void setFaces(Camera.Face[] faces) {
		this.faces = faces;
		invalidate();
	}
}
