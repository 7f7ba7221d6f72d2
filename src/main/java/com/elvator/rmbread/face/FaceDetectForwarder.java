/*
 * Relays each non-null batch of faces the camera detects to a Handler as a message with what 0 and
 * the Face array as obj, so the receiver handles them on that Handler's thread.
 */
package com.elvator.rmbread.face;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.elvator.common.DebugLog;

@SuppressLint("NewApi")
public class FaceDetectForwarder implements Camera.FaceDetectionListener
{
	private Handler handler;

	public FaceDetectForwarder(Context context, Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera)
	{
        if (faces != null)
        {
        	Message msg = handler.obtainMessage();
        	msg.what = 0;
        	msg.obj = faces;
        	
        	DebugLog.log("DMRC", "Enter into this onFaceDetection is:" + faces.length);
        	msg.sendToTarget();
        }
	}

}
