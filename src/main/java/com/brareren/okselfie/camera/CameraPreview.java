/*
 * Keeps a camera, a display rotation and a flag for whether its surface exists. startPreview
 * always records the camera and rotation but drives the camera only when both a surface and a
 * camera are there, so surfaceCreated can replay an earlier request. surfaceChanged restarts the
 * preview with the stored values, and surfaceDestroyed clears the flag before stopping.
 */
package com.brareren.okselfie.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the live picture of the camera it holds. The preview starts once the surface exists, and
 * a start asked for before that waits for it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPreview";

	private Camera mCamera;
	private int mRotation;
	private boolean mHasSurface;

	public CameraPreview(Context aContext, Camera aCamera, int aRotation) {
		super(aContext);
		mCamera = aCamera;
		mRotation = aRotation;
		getHolder().addCallback(this);
	}

	public void startPreview(Camera aCamera, int aRotation) {
		mCamera = aCamera;
		mRotation = aRotation;
		// The values are stored before this check, so a call made before the surface exists is not
		// lost.
		if (!mHasSurface || mCamera == null) {
			return;
		}
		try {
			mCamera.setDisplayOrientation(mRotation);
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			// The error is only logged, and the preview stays off until a later surface callback
			// or start call.
			Log.e(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	public void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	public void releaseCamera() {
		// This only drops the reference; stopPreview then does nothing, and startPreview needs a
		// camera passed in again.
		mCamera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder aHolder) {
		mHasSurface = true;
		startPreview(mCamera, mRotation);
	}

	@Override
	public void surfaceChanged(SurfaceHolder aHolder, int aFormat, int aWidth, int aHeight) {
		stopPreview();
		startPreview(mCamera, mRotation);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder aHolder) {
		mHasSurface = false;
		stopPreview();
	}
}
