/*
 * Hosts the photo editing screen: a two-page ViewPager with a filter picker on page 0 and the edit
 * view on page 1, both built on one shared FileProcessingManager. onCreate makes the manager from
 * the file path in the launching intent, or rebuilds it from the saved instance state after
 * recreation. onSaveInstanceState stores it back into that state. The activity listens to the
 * manager for filter changes so it can return to the edit page, and as a VoiceReceiver it calls
 * the manager's save and closes when a voice command arrives.
 */
package com.brareren.okselfie.processing;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.brareren.okselfie.CustomApplication;
import com.brareren.okselfie.R;
import com.brareren.okselfie.VoiceReceiver;
import com.brareren.okselfie.settings.Preferences;

import java.io.File;

public class ProcessingActivity extends FragmentActivity implements FileProcessingManager.FilterChangeListener, VoiceReceiver {

   /**
    * Intent extra holding the path of the image to edit. onCreate finishes the activity when this
    * is missing, empty or names a zero-length file.
    */
   public static final String ARG_FILE_NAME = "ARG_FILE_NAME";
   /**
    * Optional boolean intent extra, defaulting to true when absent. The original is modified only
    * if this and the user preference both allow it.
    */
   public static final String ARG_CAN_MODIFY_ORIGINAL = "ARG_CAN_MODIFY_ORIGINAL";
   private FileProcessingManager mManager;
   private ViewPager mViewPager;
   private MainPagerAdapter mAdapter;
   private static final String ARG_MANAGER = "ARG_MANAGER";

   /**
    * Builds the two pages lazily and keeps one Fragment per index in mFragments, so repeated
    * getItem calls for an index return the same instance.
    */
   public class MainPagerAdapter extends FragmentPagerAdapter {

      public int mViewCount = 2;
      public int mFiltersIndex = 0;
      public int mMainIndex = 1;
      private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

      public MainPagerAdapter(FragmentManager fm) {
         super(fm);
      }

      @Override
      public Fragment getItem(int i) {
         // Indexes other than mMainIndex and mFiltersIndex store and return null.
         if (mFragments.get(i) == null) {
            Fragment result = null;
            if (i == mMainIndex) {
               result = new EditFragment(mManager);
            } else if (i == mFiltersIndex) {
               result = new FilterFragment(mManager);
            }
            mFragments.put(i, result);
         }
         return mFragments.get(i);
      }

      @Override
      public int getCount() {
         return mViewCount;
      }

      @Override
      public CharSequence getPageTitle(int i) {
         // Titles are 1-based, so index 0 gives "OBJECT 1".
         return "OBJECT " + (i + 1);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // These flags let the screen show over the lock screen, dismiss the keyguard, turn the
      // display on and keep it on while this activity is in front.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      setContentView(R.layout.activity_processing);
      mAdapter = new MainPagerAdapter(getSupportFragmentManager());
      mViewPager = (ViewPager) findViewById(R.id.processingActivity_viewPager);
      mViewPager.setAdapter(mAdapter);
      // After recreation, the manager is rebuilt from its own bundle and re-registered as a filter
      // listener. The intent is not read again in that case.
      if (savedInstanceState != null && savedInstanceState.containsKey(ARG_MANAGER)) {
         if (mManager == null) {
            Bundle m = savedInstanceState.getBundle(ARG_MANAGER);
            mManager = FileProcessingManager.loadFromBundle(m);
            mManager.addFilterChangeListener(this);
         }
      } else {
         Bundle args = this.getIntent().getExtras();
         // If the intent has no extras at all, neither branch runs and mManager stays null.
         if (args != null) {
            if (args.containsKey(ARG_FILE_NAME)) {
               String fileName = args.getString(ARG_FILE_NAME);
               // File.length() returns 0 for a missing file, so this check also rejects paths that
               // do not exist.
               if (fileName == null || fileName.equals("") || new File(fileName).length() <= 0) {
                  finish();
               } else {
                  Display display = this.getWindowManager().getDefaultDisplay();
                  Point size = new Point();
                  display.getSize(size);
                  boolean canModify = true;
                  if (args.containsKey(ARG_CAN_MODIFY_ORIGINAL)) {
                     canModify = args.getBoolean(ARG_CAN_MODIFY_ORIGINAL);
                  }
                  // Three previews fit across the screen width, less 60 px. A 720 px wide display
                  // gives (720 - 60) / 3 = 220 px square previews.
                  int filterPreviewSize = (size.x - 60) / 3;
                  mManager = new FileProcessingManager(fileName, size.x, size.y, filterPreviewSize, filterPreviewSize,
                        Preferences.SNGL.getShouldModifyOriginal() && canModify);
                  mManager.addFilterChangeListener(this);
               }
            } else {
               finish();
            }
         }
      }
      // The edit page opens first, even though it sits at index 1.
      mViewPager.setCurrentItem(mAdapter.mMainIndex);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The manager's state is stored under ARG_MANAGER so that onCreate can restore it instead of
      // reading the intent.
      outState.putBundle(ARG_MANAGER, mManager.getBundled());
   }

   public FileProcessingManager getFileManager() {
      return mManager;
   }

   public void showFilterFrag() {
      mViewPager.setCurrentItem(mAdapter.mFiltersIndex);
   }

   @Override
   public void filterDidChange() {
      mViewPager.setCurrentItem(mAdapter.mMainIndex);
   }

   @Override
   protected void onResume() {
      super.onResume();
      CustomApplication.activityResumed(this, this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      CustomApplication.activityPaused();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void commandWasReceived(int aResult) {
      mManager.save();
      Intent result = new Intent();
      result.putExtra(RESULT_DATA_RESULT_CODE, aResult);
      setResult(RESULT_CANCELED, result);
      finish();
   }

}
