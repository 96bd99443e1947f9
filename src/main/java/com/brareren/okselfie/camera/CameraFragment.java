package com.brareren.okselfie.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brareren.okselfie.CustomApplication;
import com.brareren.okselfie.R;
import com.brareren.okselfie.VoiceReceiver;
import com.brareren.okselfie.processing.ProcessingActivity;
import com.brareren.okselfie.settings.Preferences;
import com.brareren.okselfie.settings.SettingsActivity;
import com.brareren.okselfie.tutorial.CameraTutorial;
import com.brareren.okselfie.ui.CountdownView;
import com.brareren.okselfie.ui.TransparentBar;
import com.brareren.okselfie.voice.VoiceRecognitionService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is the main camera screen.
 * Arguments are optional.
 */
public class CameraFragment extends Fragment implements
    Preferences.DefaultCameraChangedListener, TransparentBar.ItemWasClickedListener,
    CameraManager.Container, MediaScannerConnection.MediaScannerConnectionClient
{	
	private static final String TAG = "CameraActivity";
	
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Arguments to be passed into this Fragment
	 */
	public static final String ARG_SERVICE_LAUNCHED = "ARG_SERVICE_LAUNCHED";
	public static final String ARG_RESULT_CODE = "ARG_RESULT_CODE";
	
	/**
	 * Request codes
	 */
	private static final int ACTIVITY_LAUNCH_CODE_PROCESSING = 1;
	private static final int ACTIVITY_LAUNCH_CODE_SETTINGS = 2;
	private static final int ACTIVITY_LAUNCH_CODE_GALLERY = 3;
	
	private static final int BAR_TAKE_PICTURE_TAG = 1;
	private static final int BAR_SWITCH_CAMERA_TAG = 2;
	private static final int BAR_SETTINGS_TAG = 3;
	private static final int BAR_TIMER_TAG = 4;
	private static final int BAR_GALLERY_TAG = 5;
	
	/**
	 * Preference
	 */
	private static final String PREF_HAS_SHOW_TUTORIAL = "HAS_SHOWN_TUTORIAL";
	
	/**
	 * The MIME type used when scanning for gallery
	 */
	private static final String FILE_TYPE = "image/jpg";
	
	/**
	 * The file name to be scanned by gallery
	 */
	private String mScanPath;
	
	private Preferences mPreferences = Preferences.SNGL;
	private MediaScannerConnection conn;
	
	/**
	 * UI
	 */
	private CameraPreview mCameraPreview;
	private CountdownView mCountdownView;
	private View mFlashView;
	private CameraTutorial mTutorial;
	
	/**
	 * The file that was most recently saved
	 */
	private File mCurrentFile;
	
	private CameraManager mCameraManager;
	
	/**
	 * For taking a timed picture
	 */
	private CountDownTimer mTimer;
	
	/**
	 * The bottom app bar
	 */
	private TransparentBar mBottomBar;
	
	/**
	 * Called when the service fetches a voice command
	 * @param aResultCode the recognized command
	 */
	public void serviceActivated(int aResultCode)
	{
		// Hide tutorial if visible.
		if (mTutorial != null) {
			mTutorial.setIsHidden(true);
		}
		
		// Voice commands are acted on only while the manager shows the preview; in any other state
		// the command is dropped.
		if (mCameraManager.getState() != CameraManager.STATE_PICTURE_PREVIEW)
			return;
		
		// Codes 1 and 2 honour the timer preference, codes 3 to 5 always shoot at once, and any
		// other code is ignored. Codes 1, 3 and 5 use the selfie camera; 2 and 4 use the picture
		// camera.
		if (aResultCode == VoiceRecognitionService.RESULT_OK_SELFIE)
		{
			int newCamera = mPreferences.getDefaultSelfieCameraIndex();
			mCameraManager.switchToCamera(newCamera);
			if (mPreferences.getHasTimer())
				startTimer();
			else
				mCameraManager.takePicture();
		}
		else if (aResultCode == VoiceRecognitionService.RESULT_OK_PICTURE)
		{
			int newCamera = mPreferences.getDefaultPictureCameraIndex();
			mCameraManager.switchToCamera(newCamera);
			if (mPreferences.getHasTimer())
				startTimer();
			else
				mCameraManager.takePicture();
		}
		else if (aResultCode == VoiceRecognitionService.RESULT_OK_SELFIE_NOW)
		{
			int newCamera = mPreferences.getDefaultSelfieCameraIndex();
			mCameraManager.switchToCamera(newCamera);
			mCameraManager.takePicture();
		}
		else if (aResultCode == VoiceRecognitionService.RESULT_OK_PICTURE_NOW)
		{
			int newCamera = mPreferences.getDefaultPictureCameraIndex();
			mCameraManager.switchToCamera(newCamera);
			mCameraManager.takePicture();
		}
		else if (aResultCode == VoiceRecognitionService.RESULT_BUT_FIRST)
		{
			int newCamera = mPreferences.getDefaultSelfieCameraIndex();
			mCameraManager.switchToCamera(newCamera);
			mCameraManager.takePicture();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mPreferences.addDefaultCameraChangedListener(this);
		mCameraManager = new CameraManager(this, this);
		mCameraManager.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null)
		{
			// This runs before onCreateView, so a timer started here has no countdown view yet;
			// onCreateView shows the view afterwards because mTimer is then non-null.
			boolean wasLaunched = args.getBoolean(ARG_SERVICE_LAUNCHED);
			if (wasLaunched)
			{
				int resultCode = args.getInt(ARG_RESULT_CODE);
				serviceActivated(resultCode);
				// Fragment arguments survive recreation, so the flag is cleared to stop the same
				// voice command firing again after a rotation or restore.
				args.putBoolean(ARG_SERVICE_LAUNCHED, false);
				setArguments(args);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View rootView;
		
		rootView = inflater.inflate(R.layout.camera, container, false);
		
		// Without a camera none of the view fields below are set, so mFlashView, mCountdownView
		// and mBottomBar stay null.
		if (mCameraManager.getCamera() != null)
		{
			// Hookup camera and preview
			mCameraPreview = new CameraPreview(getActivity(), 
					mCameraManager.getCamera(), mCameraManager.getCameraRotation());
			FrameLayout frame = (FrameLayout) rootView.findViewById(
					R.id.camera_frameLayout);
			frame.addView(mCameraPreview);
			mCameraManager.onCreateView(mCameraPreview);
			
			// Setup countdown view
			mCountdownView = (CountdownView) rootView.findViewById(R.id.camera_countdownView);
			mCountdownView.setIsHidden (mTimer == null);
			
			
			// Setup bar
			mBottomBar = (TransparentBar) rootView.findViewById
							(R.id.camera_bottomBar);
			mBottomBar.setItemWasClickedListener(this);
			setupCameraBar();
			
			// Setup flash view
			mFlashView = rootView.findViewById(R.id.camera_flashView);
			mFlashView.setVisibility(View.INVISIBLE);

			// Get tutorial if it exists.
			mTutorial = (CameraTutorial) rootView.findViewById(R.id.camera_tutorialView);
			mTutorial.setIsHidden(true);

			// The tutorial is skipped while a timed picture is counting down, so it cannot cover
			// that capture.
			if (mTimer == null)
			{
				// Check to see if we have shown tutorial yet. Show pop up if not.
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				boolean hasShown = sharedPref.getBoolean(PREF_HAS_SHOW_TUTORIAL, false);
				if (!hasShown) {

					// Turn on voice recognition if needed for tutorial.
					if (!CustomApplication.isVoiceRecognitionOn()) {
						CustomApplication.startVoiceRecognitionService();
					}
					
					// Reveal tutorial.
					mTutorial.setIsHidden(false);
					// The flag is stored as soon as the tutorial is revealed, so it appears at
					// most once even if it is never finished.
					sharedPref.edit().putBoolean(PREF_HAS_SHOW_TUTORIAL, true).commit();
				}
			}
		}
		else
		{
			Log.e(TAG, "Camera unavailable");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.cameraFragment_cameraUnavailableDialogTitle);
			builder.setMessage(R.string.cameraFragment_cameraUnavailableDialogMessage);
			builder.setNegativeButton(
					R.string.cameraFragment_cameraUnavailableDialogNegativeButton, 
					new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				    	   getActivity().finish();
				       }
			       }
			);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		mCameraManager.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		mCameraManager.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mPreferences.removeDefaultCameraChangedListener(this);
		// A countdown left running would shoot with a destroyed fragment.
		cancelTimer();
		
		// The bar is only created when a camera was available
		if (mBottomBar != null)
			mBottomBar.onDestroy();
		
		mCameraManager.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{	
		super.onSaveInstanceState(outState);
		
		mCameraManager.onSaveInstanceState(outState);
	}
	
	/**
	 * Setup the local camera app bar.
	 */
	private void setupCameraBar()
	{
		// This is called again after every picture, so old items must be cleared first or the bar
		// would get duplicates.
		mBottomBar.clearItems();
		
		Bitmap settings = BitmapFactory.decodeResource(getResources(), 
				R.drawable.ic_action_settings);
		mBottomBar.addItem(new TransparentBar.Item(settings, TransparentBar.ALIGN_LEFT, BAR_SETTINGS_TAG));
		
		Bitmap gallery = BitmapFactory.decodeResource(getResources(), 
				R.drawable.ic_action_gallery);
		mBottomBar.addItem(new TransparentBar.Item(gallery, TransparentBar.ALIGN_LEFT, BAR_GALLERY_TAG));
		
		Bitmap picBitmap = BitmapFactory.decodeResource(getResources(), 
				R.drawable.ic_action_take_picture_2);
		TransparentBar.Item takePic = new TransparentBar.Item(picBitmap, 
				TransparentBar.ALIGN_CENTER, BAR_TAKE_PICTURE_TAG).setLarge(true);
		mBottomBar.addItem(takePic);
		
		Bitmap timer = BitmapFactory.decodeResource(getResources(), 
				R.drawable.ic_action_timer);
		mBottomBar.addItem(new TransparentBar.Item(timer, TransparentBar.ALIGN_RIGHT, BAR_TIMER_TAG));
		
		Bitmap switchCameras = BitmapFactory.decodeResource(getResources(), 
				R.drawable.ic_action_switch_cameras);
		mBottomBar.addItem(new TransparentBar.Item(switchCameras, TransparentBar.ALIGN_RIGHT, 
				BAR_SWITCH_CAMERA_TAG));
	}
	
	@Override
	public void itemWasClicked(int aTag)
	{
		if (aTag == BAR_TAKE_PICTURE_TAG)
		{
			// Cancelling first stops a running countdown from taking a second picture after this
			// one.
			cancelTimer();
			mCameraManager.takePicture();
		}
		else if (aTag == BAR_SWITCH_CAMERA_TAG)
		{
			mCameraManager.switchCameras();
		}
		else if (aTag == BAR_SETTINGS_TAG)
		{
			Intent i = new Intent(getActivity(), SettingsActivity.class);
			startActivityForResult(i, ACTIVITY_LAUNCH_CODE_SETTINGS);
		}
		else if (aTag == BAR_TIMER_TAG)
		{
			// Cancelling before starting makes a second tap restart the countdown from its full
			// length, because startTimer does nothing while mTimer is set.
			cancelTimer();
			startTimer();
		}
		else if (aTag == BAR_GALLERY_TAG)
		{
			scanForGallery();
		}
	}

	@Override
	public void defaultCameraChanged() {
		mCameraManager.defaultCameraChanged();
	}
	
	/**
	 * Setup view for next picture to be taken.
	 */
	private void readyForNextPicture()
	{
		// mCurrentFile is cleared here, so callers must finish using it before calling this
		// method.
		mCurrentFile = null;
		setupCameraBar();
		
		// Restart the preview if one exists
		if (mCameraPreview != null)
			mCameraPreview.startPreview(mCameraManager.getCamera(), 
				mCameraManager.getCameraRotation());
		
		mFlashView.setVisibility(View.INVISIBLE);
	}
	
	public void startTimer() 
	{
		if (mTimer == null)
		{
			if (mCountdownView != null)
				mCountdownView.setIsHidden(false);
			// The 20 ms tick lets the countdown view redraw smoothly. startTimer is a no-op while
			// a timer already exists.
			mTimer = new CountDownTimer(mPreferences.getTimerLength(), 20) {

			     public void onTick(long millisUntilFinished) {
			    	 if (mCountdownView != null)
			    		 mCountdownView.timeDidChange((int) millisUntilFinished);
			     }

			     public void onFinish() 
			     {
			    	 mCountdownView.setIsHidden(true);
			    	 mCameraManager.takePicture();
			    	 // Clearing mTimer when it finishes lets startTimer create a new timer next
			    	 // time.
			    	 mTimer = null;
			     }
			  }.start();
		}
	}
	
	/**
	 * Cancel timer if it exists
	 */
	public void cancelTimer()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		if (mCountdownView != null)
			mCountdownView.setIsHidden(true);
	}

	@Override
	public void pictureWasTaken()
	{
		// Launch processing activity!
		Intent i = new Intent(getActivity(), ProcessingActivity.class);
		// mCurrentFile is set by getOutputMediaFile when the picture is saved; readyForNextPicture
		// below clears it, so it has to run last.
		i.putExtra(ProcessingActivity.ARG_FILE_NAME, mCurrentFile.getAbsolutePath());
		startActivityForResult(i, ACTIVITY_LAUNCH_CODE_PROCESSING);
		
        //send broadcast for gallery to scan new pictures
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
        	Uri.parse("file://" + mCurrentFile.getAbsolutePath())));

		readyForNextPicture();
	}

	@Override
	public void frontFlash(boolean aOn)
	{        		// Do the flash
		// A voice command that shoots at once asks for it in onCreate, before the view exists.
		if (mFlashView == null)
			return;
		if (aOn)
			mFlashView.setVisibility(View.VISIBLE);
		else
			mFlashView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Create a file for saving an image or video
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public File getOutputMediaFile(int type)
	{
		File mediaStorageDir = mPreferences.getStorageDirectory();

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists())
		{
			// A failure is only logged, and the file path is still built and returned.
			if (! mediaStorageDir.mkdirs())
			{
				Log.e(TAG, "Failed to create storage directory");
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE)
		{
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_" + timeStamp + ".jpg");
		} 
		else if(type == MEDIA_TYPE_VIDEO) 
		{
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"VID_"+ timeStamp + ".mp4");
		} 
		else 
		{
			// For an unknown type, null is returned and mCurrentFile keeps its previous value.
			return null;
		}

		mCurrentFile = mediaFile;
		return mediaFile;
	}
	
	/**
	 * Scan the first file in the storage directory, then open the gallery
	 */
	private void scanForGallery()
	{
		// File.list() guarantees no order, so "first" means whichever entry the file system
		// returns first.
		String[] allFiles = Preferences.SNGL.getStorageDirectory().list();
		mScanPath = Preferences.SNGL.getStorageDirectory() + "/" + allFiles[0];
		
		startScan();
	}
	
	private void startScan()
	{
		// Only one scanner connection is kept; an earlier one is closed before a new one is
		// opened.
		if (conn != null)
		{
			conn.disconnect();
		}
		
		conn = new MediaScannerConnection(getActivity(), this);
		conn.connect();
	}
	
	@Override
	public void onMediaScannerConnected()
	{
		// mScanPath is read here, when the connection is ready, so it must be set before startScan
		// is called.
		conn.scanFile(mScanPath, FILE_TYPE);
	}

	@Override
	public void onScanCompleted(String aPath, Uri aUri)
	{
		try 
		{
			// If the scan yields no URI, the gallery is not opened, but the connection is still
			// closed.
			if (aUri != null)
			{
				// Create an Intent to perform the action. In this case, we are
				// requesting that data be picked, but from a specific URI.
				Intent intent = new Intent(Intent.ACTION_PICK, aUri);
				// setType alone would clear the data, so both are set together.
				intent.setDataAndType(aUri, FILE_TYPE);
				
				startActivityForResult(intent, ACTIVITY_LAUNCH_CODE_GALLERY);
			}
		}
		finally 
		{
			// This is in finally so the connection is released even if starting the gallery
			// throws.
			conn.disconnect();
			conn = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			// Only gallery picks are handled on RESULT_OK; OK results from processing and settings
			// fall through with no action.
			switch (requestCode)
			{
				case ACTIVITY_LAUNCH_CODE_GALLERY:
					// Let's read picked image data - its URI
					Uri selectedImageUri = data.getData();

					// Let's read picked image path using content resolver
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getActivity().getContentResolver().query(
							selectedImageUri, filePathColumn, null, null, null);
					// No cursor or no row leaves the path null, which shows the bad file dialog.
					String filePath = null;
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								filePath = cursor.getString(columnIndex);
							}
						} finally {
							cursor.close();
						}
					}
					
					// If we found the file, there is something in the file, then show
					// processing fragment!
					if (filePath != null && ! filePath.equals("") && new File(filePath).length() > 0)
					{
						Intent i = new Intent(getActivity(), ProcessingActivity.class);
						i.putExtra(ProcessingActivity.ARG_FILE_NAME, filePath);
						// Gallery images are passed as not modifiable; the camera path does not
						// set this extra.
						i.putExtra(ProcessingActivity.ARG_CAN_MODIFY_ORIGINAL, false);
						startActivityForResult(i, ACTIVITY_LAUNCH_CODE_PROCESSING);
					}
					else
					{
						Log.e(TAG, "Bad File");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.cameraFragment_badFileDialogTitle);
						builder.setMessage(R.string.cameraFragment_badFileDialogMessage);
						builder.setNegativeButton(
								R.string.cameraFragment_badFileDialogNegativeButton, 
								null);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			// Pass on a voice command result if one was returned
			if (data != null)
			{
				Bundle extras = data.getExtras();
				if (extras != null && extras.containsKey(
						VoiceReceiver.RESULT_DATA_RESULT_CODE))
				{
					int serviceCode = extras.getInt(VoiceReceiver.RESULT_DATA_RESULT_CODE);
					serviceActivated(serviceCode);
				}
			}
		}
	}
	
	/**
	 * Timer Listener
	 */
	public interface TimerListener
	{
		public void timeDidChange (int aCountdown);
	}
}
