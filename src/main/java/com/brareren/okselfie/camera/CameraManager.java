package com.brareren.okselfie.camera;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brareren.okselfie.CustomApplication;
import com.brareren.okselfie.R;
import com.brareren.okselfie.settings.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Manages everything to do with the device's camera.
 * NOTE- Saving the taken image is handled <b>here</b>; the output file comes from the container.
 * <p>
 * This class sniffs and handles the GingerBread.
 * <p>
 * This class handles camera switching.
 * <p>
 * This class uses a container to access services and data, so the manager
 * can be used by more than one client.
 */
public class CameraManager 
{
	/** State when showing camera preview and ready for image capture */
	public static final int STATE_PICTURE_PREVIEW = 1;
	/** State reserved when image capture is in progress */
	public static final int STATE_TAKING_PICTURE = 3;
	/** File type flag for taken image file*/
	public static final int MEDIA_TYPE_IMAGE = 1;
	/** File type flag for video files <b>NOT USED</b> */
	public static final int MEDIA_TYPE_VIDEO = 2;
	/** Use to retrieve the camera index if you need it*/
	public static final String ARG_CAMERA_INDEX = "ARG_CAMERA_INDEX";

	private static final String TAG = "CameraManager";	
	private static final String ARG_CAMERA_MANAGER_BUNDLE = "ARG_CAMERA_MANAGER_BUNDLE";

	private Fragment mFragment;
	private Container mContainer;
	private CameraPreview mCameraPreview;
	private Camera mCamera;
	private int mState = STATE_PICTURE_PREVIEW;
	private Preferences mPreferences = Preferences.SNGL;

	/** Default to selfie camera index. A saved instance state may override it */
	private int mCameraIndex = mPreferences.getDefaultSelfieCameraIndex();
	private int mCameraRotation = 0;
	private boolean mShouldMirror;

	/**
	 * The services and data the manager needs from its client.
	 */
	public interface Container{
		/**
		 * Use to turn on the front flash.
		 * @param aTurnOn
		 */
		public void frontFlash(boolean aTurnOn);
		/**
		 * Callback that informs that the picture was in fact taken
		 */
		public void pictureWasTaken();
		/**
		 * Returns an output file to write to, or null if none could be created.
		 * @param aType - type of image or video (we only use image)
		 * @return a file to write the taken image
		 */
		public File getOutputMediaFile(int aType);
	}
	
	public CameraManager(Fragment aFragment, Container aContainer) {
		mFragment = aFragment;
		mContainer = aContainer;
	}

	/**
	 * Used to start the manager up and find the camera, not the preview.
	 * 
	 * @param savedInstanceState
	 */
	public void onCreate(Bundle savedInstanceState) {
		// A saved camera index overrides the preference default, but only when both the manager
		// bundle and its index key are present.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(ARG_CAMERA_MANAGER_BUNDLE)) {
				Bundle managerBundle = savedInstanceState.getBundle(ARG_CAMERA_MANAGER_BUNDLE);
				if (managerBundle.containsKey(ARG_CAMERA_INDEX)) {
					mCameraIndex = managerBundle.getInt(ARG_CAMERA_INDEX);
				}
			}
		}

		boolean hasCamera = hasCamera();
		if (!hasCamera) {
			Log.e(TAG, "No camera on device");
			AlertDialog.Builder dialog = new AlertDialog.Builder(mFragment.getActivity());
			dialog.setTitle(R.string.cameraFragment_noCameraDialogTitle);
			dialog.setMessage(R.string.cameraFragment_noCameraDialogMessage);
			dialog.setNegativeButton(R.string.cameraFragment_noCameraDialogNegativeButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mFragment.getActivity().finish();
				}
			});
			dialog.create().show();
		} else { //we have a camera, now try to open it
			// The camera may already be held here, so it is only opened when none is held.
			// onResume repeats this check before starting the preview.
			if (mCamera == null) {
				mCamera = getCameraInstance();
			}
		}
	}
	
	public void onCreateView(CameraPreview aCameraPreview) {
		mCameraPreview = aCameraPreview;
		
		// The preview starts here only if onCreate already opened the camera. Otherwise
		// getCameraAndStartPreview starts it once a camera is held.
		if (mCamera != null) {//camera is already open, start the preview right away
			mCameraPreview.startPreview(mCamera, mCameraRotation);
		}
	}

	public void onResume() {
		getCameraAndStartPreview();
	}
	
	public void onPause() {
		// The camera is released on every pause so other apps can open it. onResume opens it
		// again.
		releaseCamera();// we MUST release the camera when done
	}
	
	public void onDestroy() {
		// Dropping these references keeps the manager from holding the fragment, container and
		// preview after destruction.
		mFragment = null;
		mContainer = null;
		mCameraPreview = null;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		//The Camera manager stuff
		Bundle managerState = new Bundle();
		managerState.putInt(ARG_CAMERA_INDEX, mCameraIndex);
		outState.putBundle(ARG_CAMERA_MANAGER_BUNDLE, managerState);
	}

	//Getters
	public Camera getCamera() {
		return mCamera;
	}
	
	public int getState() {
		return mState;
	}
	
	public int getCameraRotation() {
		return mCameraRotation;
	}
	
	/*
     * PRIVATE METHODS
     */
	// Check if a camera device is available
	private boolean hasCamera() {
		return mFragment.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * For when we are resuming from onPause
	 */
	private void getCameraAndStartPreview() {
		//We also swap in this method if needed
		//get the camera
		if (mCamera == null) {
			mCamera = getCameraInstance();
		}
		
		//Does it exist
		if (mCamera != null && mCameraPreview != null) {
			mCameraPreview.startPreview(mCamera, mCameraRotation);
		}
	}
	
	/**
	 * A safe way to get an instance of the Camera object. Handles the GingerBread if need be.
	 * 
	 * @return Camera or null if we can't open it
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private Camera getCameraInstance(){
		Camera camera = null;
		try {
			// Camera.open(int) and CameraInfo are only available from Gingerbread. Older devices
			// open the default camera and are treated as unmirrored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {//Camera selection for Gingerbread
				camera = Camera.open(mCameraIndex);	
				mCameraRotation = GingerbreadCameraCode.setupCameraNew(mFragment.getActivity(), mCameraIndex, camera);
				mShouldMirror = GingerbreadCameraCode.isFrontFacingCamera(mCameraIndex);
			} else {
				camera = Camera.open();
				mCameraRotation = setupCameraOld(camera);
				mShouldMirror = false;
			}
			// Sizes are configured after the rotation is known, because the target aspect ratio
			// depends on it.
			configureCamera(camera, mCameraRotation);
		} catch (Exception e){
			// Camera is not available (in use or does not exist)
			Log.e(TAG, "Failed to open Camera");
			// On any failure, null is returned. Every caller checks mCamera for null before
			// preview or capture.
			e.printStackTrace();
		}
		return camera;
	}
	
	public static void configureCamera(Camera aCamera, int aRotation) {
		//get ideal aspect ratio 
        WindowManager wm = (WindowManager) CustomApplication.visibleActivity().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int height = size.y;
	    
	    float aspectRatio;
        // At 90 or 270 degrees the sensor is sideways to the display, so the ratio is inverted.
        // For example, a 1080x1920 portrait screen at 90 gives 1920/1080 ≈ 1.78, matching
        // landscape-shaped sensor sizes such as 1920x1080.
        if (aRotation%180 == 0) {
        	aspectRatio = (float)width/height;
        } else {
        	aspectRatio = (float)height/width;
        }
        
        Camera.Parameters params = aCamera.getParameters();
        
	    //pictures
	    List<Size> pics = params.getSupportedPictureSizes();
	    Size bestPic = pics.get(0);
	    
	    for (Size pic : pics) {
	    	float picAspect = (float)pic.width / pic.height;
	    	float bestAspect = (float)bestPic.width / bestPic.height;
	    	// The comparison is strict, so on equal distance the earlier size in the list wins.
	    	if (Math.abs(aspectRatio - picAspect) < Math.abs(aspectRatio - bestAspect)) {
	    		bestPic = pic;
	    	}
	    }      

	    //preview
	    List<Size> prevs = params.getSupportedPreviewSizes();
	    Size bestPrev = prevs.get(0);
	    
	    float picAspectRatio = (float)bestPic.width / bestPic.height;

	    // The preview is matched to the chosen picture's aspect ratio rather than the screen's, so
	    // the preview frames what is captured. An exact size match wins and ends the search.
	    for (Size prev : prevs) {
	    	float prevAspect = (float)prev.width / prev.height;
	    	float bestAspect = (float)bestPrev.width / bestPrev.height;
	    	if (Math.abs(picAspectRatio - prevAspect) < Math.abs(picAspectRatio - bestAspect)) {
	    		bestPrev = prev;
	    	}
	    	
	    	if (prev.equals(bestPic)) { //here is our preference that preview sized is same as picture size
	    		bestPrev = bestPic;
	    		break;
	    	}
	    }

	    if (bestPic != null) {
	    	params.setPictureSize(bestPic.width, bestPic.height);
	    }
	    
	    if (bestPrev != null) {
	    	params.setPreviewSize(bestPrev.width, bestPrev.height);
	    }
	    
        aCamera.setParameters(params);
	}

	private int setupCameraOld(Camera aCamera) {
		int rotation = 0;
		Camera.Parameters p = aCamera.getParameters();
		//set proper orientation 
		if(mFragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			p.set("orientation", "portrait");
			rotation = 90;
		} if(mFragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			p.set("orientation", "landscape");
		} 
		p.set("rotation", rotation);
		aCamera.setDisplayOrientation(rotation);
		aCamera.setParameters(p);
		return rotation;
	}

	private void releaseCamera(){
		// The preview is stopped and lets go of the camera before the camera itself is released.
		if (mCameraPreview != null) {
			mCameraPreview.stopPreview();
			mCameraPreview.releaseCamera();              
        }

        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            // Clearing this makes the next getCameraAndStartPreview open a fresh instance.
            mCamera = null;
            // A released camera delivers no pending picture, so capturing and switching work again.
            mState = STATE_PICTURE_PREVIEW;
        }
    }

	/*
	 * Picture handling
	 */

    /**
     * Main listener for taken picture data. Rotates (and mirrors for front cameras)
     * the jpeg data and writes it to the container's output file.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File writeFile = mContainer.getOutputMediaFile(MEDIA_TYPE_IMAGE);
            if (writeFile == null) {
                Log.e(TAG, "Error creating media file, check storage permissions");
                return;
            }

        	// The JPEG is rotated here because the display orientation only affects the preview,
        	// not the captured data.
        	Bitmap bit = BitmapFactory.decodeByteArray(data, 0, data.length);
        	Matrix m = new Matrix();
        	// Front cameras use the mirrored orientation, so the picture is rotated the opposite
        	// way and then flipped horizontally to match the preview. For example, a stored
        	// rotation of 270 becomes a rotation of -270, then a flip.
        	if (mShouldMirror) {
            	m.setRotate(-mCameraRotation);
            	m.postScale(-1, 1);
        	} else {
            	m.setRotate(mCameraRotation);
        	}
        	bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), m, false);
            try {
                FileOutputStream fos = new FileOutputStream(writeFile,false);
                bit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                bit.recycle();
            } catch (FileNotFoundException e) {
            	Log.e(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
            	Log.e(TAG, "Error accessing file: " + e.getMessage());
            }
            // The state returns to preview even if writing failed, so switching and capturing work
            // again.
            mState = STATE_PICTURE_PREVIEW;
            mContainer.pictureWasTaken();
        }
    };
	
	/*
	 * PUBLIC METHODS
	 */
	
	public void defaultCameraChanged() {
		//reopen the camera if the default selfie camera in the preferences differs from the current one
		if (mCameraIndex != mPreferences.getDefaultSelfieCameraIndex()) {
			releaseCamera();
			mCameraIndex = mPreferences.getDefaultSelfieCameraIndex();
			getCameraAndStartPreview();
		}
	}
	
	public void switchCameras() {
		// Switching now would release the camera whose picture callback is still pending.
		if (mState == STATE_TAKING_PICTURE) {//busy taking a picture, don't switch
			return;
		}
		
		// Before Gingerbread only the default camera can be opened, so no switching happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {//Camera selection for Gingerbread
			releaseCamera();
			mCameraIndex = GingerbreadCameraCode.getNextCameraIndex(mCameraIndex);
			getCameraAndStartPreview();
		}
	}
	
	public void switchToCamera(int aIndex) {
		// The camera is also reopened when none is held, even if the index is unchanged.
		if (mCamera == null || mCameraIndex != aIndex) {
			releaseCamera();
			mCameraIndex = aIndex;
			getCameraAndStartPreview();
		}
	}
	
	public void takePicture(){
		// A second capture before the first picture arrives would make the camera throw.
		if (mCamera != null && mState != STATE_TAKING_PICTURE) {
			mState = STATE_TAKING_PICTURE;
			if (GingerbreadCameraCode.isFrontFacingCamera(mCameraIndex) && mPreferences.getHasFrontFlash()) {
				mContainer.frontFlash(true);
				//give the front flash a moment before capturing
				new CountDownTimer(300, 20) {
					@Override
					public void onTick(long millisUntilFinished) {}

					@Override
					public void onFinish() {
						// A pause within the delay released the camera; the picture is dropped.
						if (mCamera != null)
							mCamera.takePicture(null, null, mPicture);
						else if (mContainer != null)
							mContainer.frontFlash(false);
					}
				}.start();
			} else {
				mCamera.takePicture(null, null, mPicture);
			}
		}
	}
}
