package com.brareren.okselfie.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * For calling any code that can only run on GingerBread.
 * <p>
 * This has methods for getting proper display orientation and switching to and identifying
 * camera objects.
 * 
 */
@TargetApi(9)
public class GingerbreadCameraCode {

	private static final String CAMERA_NAME_PREFIX = "Camera ";
	private static final String CAMERA_DIR_FRONT = "Front facing";
	private static final String CAMERA_DIR_REAR = "Rear facing";

	/**
	 * Sets the display orientation of the camera to match the activity's rotation
	 * @param aActivity
	 * @param aCameraID
	 * @param aCamera
	 * @return the display orientation in degrees
	 */
	public static int setupCameraNew(Activity aActivity, int aCameraID, Camera aCamera) {
		int result;
		Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(aCameraID, info);
		int rotation = aActivity.getWindowManager().getDefaultDisplay().getRotation();

		int degrees = 0;
		// Surface rotation constants map to degrees. Any other value leaves 0.
		switch (rotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front example: sensor orientation 270 and display at 0 gives 270, then 360 - 270 =
			// 90. The extra % 360 turns a result of 0 back into 0 instead of 360.
			result = ((info.orientation + degrees) % 360);
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			// Back example: sensor orientation 90 and display at 90 gives 0. Adding 360 keeps the
			// value non-negative before the modulo.
			result = (info.orientation - degrees + 360) % 360;
		}
		aCamera.setDisplayOrientation(result);
		return result;
	}	

	/**
	 * Returns true if camera at specified index is front facing
	 * @param aIndex
	 * @return
	 */
	public static boolean isFrontFacingCamera(int aIndex) {
		boolean result = false;
		android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(aIndex, cameraInfo);
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = true;
		}
		return result;
	}
	
	/**
	 * returns the index of the front camera if it exists. Else it returns the 
	 * first camera
	 * @return
	 */
	public static int getFrontFacingCamera() {
		//get the number of cameras
		int numOfCamera = Camera.getNumberOfCameras();
		//Loop through Camera ID's looking for front
		android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
		// The lowest-indexed front camera is returned. If there is none, including when there are
		// no cameras, 0 is returned.
		for (int i=0; i < numOfCamera; i++){
			android.hardware.Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		//Didn't find so return the first camera
		return 0;
	}

	/**
	 * returns index of the back facing camera if it exists. Else it returns the
	 * first camera
	 * @return
	 */
	public static int getBackFacingCamera() {
		//get the number of cameras
		int numOfCamera = Camera.getNumberOfCameras();
		//Loop through Camera ID's looking for back
		android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
		// The lowest-indexed back camera is returned. If there is none, 0 is returned.
		for (int i=0; i < numOfCamera; i++){
			android.hardware.Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		//Didn't find so return the first camera
		return 0;
	}

	/**
	 * Returns the index of the camera after the given one, wrapping around to 0
	 * 
	 * @param aIndex
	 * @return
	 */
	public static int getNextCameraIndex(int aIndex) {
		int numOfCameras = Camera.getNumberOfCameras();
		int nextIndex = aIndex + 1;
		// Wraps to 0 after the last camera. With a single camera the result is always 0.
		if (nextIndex >= numOfCameras) nextIndex = 0;
		return nextIndex;
	}

	public static String[] getDisplayNamesOfCameras() {
		int numOfCameras = Camera.getNumberOfCameras();
		String[] results = new String[numOfCameras];
		for (int i = 0; i < numOfCameras; i++) {
			results[i] = getDisplayNameOfCamera(i);
		}
		return results;
	}

	public static String getDisplayNameOfCamera(int aIndex) {
		boolean frontFacing = false;

		//Check whether the camera at this index is front facing
		android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();		
		android.hardware.Camera.getCameraInfo(aIndex, cameraInfo);
		if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {	
			frontFacing = true;
		}

		// Names are 1-based, so index 0 becomes "Camera 1". Any camera that is not front facing is
		// labelled rear facing.
		return CAMERA_NAME_PREFIX + (aIndex + 1) + " (" + (frontFacing ? CAMERA_DIR_FRONT : CAMERA_DIR_REAR) + ")" ;
	}

}
