/*
 * Hosts a one-page pager whose only page is the camera fragment, and forwards voice commands to
 * that fragment. onCreate reads whether the service launched the activity and passes this on as
 * the camera fragment's arguments. onResume and onPause register and clear this activity as both
 * the visible activity and the voice receiver in the shared application state.
 */
package com.brareren.okselfie;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.brareren.okselfie.camera.CameraFragment;

public class MainActivity extends FragmentActivity implements VoiceReceiver {

	/**
	 * Caches fragments by position, so commandWasReceived gets the same fragment instance the
	 * pager shows.
	 */
	public class MainPagerAdapter extends FragmentPagerAdapter {
	
		public int mViewCount;
		public int mMainIndex;
		private SparseArray<Fragment> mFragments;
		
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
			mViewCount = 1;
			mMainIndex = 0;
			mFragments = new SparseArray<Fragment>();
		}
	
		@Override
		public Fragment getItem(int i) {
			// Only mMainIndex gets a fragment; any other position stores and returns null.
			if(mFragments.get(i) == null) {
				Fragment result = null;
				if(i == mMainIndex) {
					result = new CameraFragment();
					// Launch arguments are attached only when the intent marked a service launch,
					// so a normal start gets a CameraFragment with no arguments.
					if (mLaunchedFromService) {
						Bundle args = new Bundle();
						args.putBoolean(CameraFragment.ARG_SERVICE_LAUNCHED, true);
						args.putInt(CameraFragment.ARG_RESULT_CODE, mServiceResultCode);
						result.setArguments(args);
					}
				}
				mFragments.put(i, result);
			}
			return mFragments.get(i);
		}

		/**
		 * After a recreation the pager shows the fragment the fragment manager restored, not one
		 * from getItem, so the cache keeps whichever fragment the pager shows.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int i) {
			Fragment shown = (Fragment) super.instantiateItem(container, i);
			mFragments.put(i, shown);
			return shown;
		}

		@Override
		public int getCount() {
			return mViewCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "OBJECT " + (position + 1);
		}
	}
	
	public static final String EXTRA_SERVICE_LAUNCH = "EXTRA_SERVICE_LAUNCH";
	public static final String EXTRA_RESULT_CODE ="EXTRA_RESULT_CODE";

	private boolean mLaunchedFromService = false;
	private int mServiceResultCode = Activity.RESULT_OK;

	private MainPagerAdapter mAdapter;
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PreferenceManager.setDefaultValues(this, R.xml.pref_main, false);

		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// These flags let a launch show over the lock screen, dismiss the keyguard, wake the
		// screen and keep it on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// If the flag key is present but the result code key is not, getInt yields 0 rather
			// than RESULT_OK.
			if(extras.containsKey(EXTRA_SERVICE_LAUNCH)) {
				mLaunchedFromService = extras.getBoolean(EXTRA_SERVICE_LAUNCH);
				mServiceResultCode = extras.getInt(EXTRA_RESULT_CODE);
			}
		}

		setContentView(R.layout.activity_main);

		mAdapter = new MainPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.mainActivity_viewPager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mAdapter.mMainIndex);
	}

	@Override
	public void commandWasReceived(int aResult) {
		mViewPager.setCurrentItem(mAdapter.mMainIndex);
		// Relies on the adapter cache: getItem returns the cached fragment, which instantiateItem
		// set to the one on screen.
		CameraFragment cameraFrag = (CameraFragment) mAdapter.getItem(mAdapter.mMainIndex);
		cameraFrag.serviceActivated(aResult);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		CustomApplication.activityResumed(this, this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		CustomApplication.activityPaused();
	}
}
