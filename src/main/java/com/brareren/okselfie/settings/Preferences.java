/*
 * Holds the app's user settings in one process-wide instance, SNGL. It is first loaded from the
 * default SharedPreferences of whichever activity is visible when the class is initialised, and
 * load can be called again with any Context to refresh it. Values read there are cached in fields
 * and served by getters. The setters change only the cached value and never write back to storage.
 * Setting either default camera index notifies every registered DefaultCameraChangedListener.
 */
package com.brareren.okselfie.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.brareren.okselfie.CustomApplication;
import com.brareren.okselfie.camera.GingerbreadCameraCode;

import java.io.File;
import java.util.ArrayList;

public class Preferences {
   public static final String KEY_PREF_MAIN_DEFAULT_SELFIE_CAMERA = "pref_defaultSelfieCamera";
   public static final String KEY_PREF_MAIN_DEFAULT_PICTURE_CAMERA = "pref_defaultPictureCamera";
   public static final String KEY_PREF_MAIN_HAS_FRONT_FLASH = "pref_hasFrontFlash";
   public static final String KEY_PREF_MAIN_HAS_TIMER = "pref_hasTimer";
   public static final String KEY_PREF_MAIN_TIMER_LENGTH = "pref_timerLength";
   public static final String KEY_PREF_MAIN_VOICE_ON = "pref_voiceOn";
   public static final String KEY_PREF_MAIN_VOICE_DIALECT = "pref_voiceDialect";
   public static final String KEY_PREF_MAIN_SAVE_COPY = "pref_saveCopy";
   
   public static interface DefaultCameraChangedListener {
      public void defaultCameraChanged();
   }
   
   /**
    * Created during class initialisation. If no activity is visible then, load does nothing, and
    * the fields keep their initial values until load is called again.
    */
   public static final Preferences SNGL = new Preferences();
   private Preferences() {
      load(CustomApplication.visibleActivity());
   }
   
   public void load(Context aContext) {
      if (aContext != null) {
         SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(aContext);
         // The dialect only gets a value here, so it stays null until a load with a non-null
         // Context.
         mVoiceDialect = sharedPref.getString(KEY_PREF_MAIN_VOICE_DIALECT, "en-us-semi");
         mHasTimer = sharedPref.getBoolean(KEY_PREF_MAIN_HAS_TIMER,true);
         // The timer length is read in seconds and kept in milliseconds. The default of 3 becomes
         // 3000.
         mTimerLength = sharedPref.getInt(KEY_PREF_MAIN_TIMER_LENGTH,3) * 1000;
         // Camera choices are stored as strings (see SettingsActivity). Integer.parseInt throws
         // NumberFormatException if a stored value is not a number.
         int selfieCameraIndex = Integer.parseInt(sharedPref.getString(KEY_PREF_MAIN_DEFAULT_SELFIE_CAMERA,"99"));
         int pictureCameraIndex = Integer.parseInt(sharedPref.getString(KEY_PREF_MAIN_DEFAULT_PICTURE_CAMERA,"99"));
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The default "99" marks a camera not yet chosen. It is replaced by the device's
            // front-facing camera for selfies and its back-facing camera for pictures.
            if (selfieCameraIndex == 99) {
               selfieCameraIndex = GingerbreadCameraCode.getFrontFacingCamera();
            }
            if (pictureCameraIndex == 99) {
               pictureCameraIndex = GingerbreadCameraCode.getBackFacingCamera();
            }
         } else {
            // Below Gingerbread, both choices are forced to index 0, whatever is stored.
            selfieCameraIndex = 0;
            pictureCameraIndex = 0;
         }
         // Each setter notifies the listeners, so a single load notifies every listener twice. The
         // load in the constructor notifies no one, because the list is still empty then.
         setDefaultSelfieCameraIndex(selfieCameraIndex);
         setDefaultPictureCameraIndex(pictureCameraIndex);
         mHasFrontFlash = sharedPref.getBoolean(KEY_PREF_MAIN_HAS_FRONT_FLASH,true);
         // Read from KEY_PREF_MAIN_SAVE_COPY, defaulting to true; saving a copy leaves the original.
         mShouldModifyOriginal = !sharedPref.getBoolean(KEY_PREF_MAIN_SAVE_COPY, true);
      }
   }
   
   /**
    * Duplicate registrations are ignored, so each listener is called at most once per change.
    */
   private ArrayList<DefaultCameraChangedListener> mDefCamChangedListeners = new ArrayList<DefaultCameraChangedListener>();
   public void addDefaultCameraChangedListener(DefaultCameraChangedListener aListener) {
      if (!mDefCamChangedListeners.contains(aListener)) {
         mDefCamChangedListeners.add(aListener);
      }
   }
   public void removeDefaultCameraChangedListener(DefaultCameraChangedListener aListener) {
      if (mDefCamChangedListeners.contains(aListener)) {
         mDefCamChangedListeners.remove(aListener);
      }
   }
   
   private boolean mHasTimer = true;
   private int mTimerLength = 3000;
   private String mVoiceDialect;
   private int mSelfieCameraIndex = 0;
   private int mPictureCameraIndex = 0;
   private boolean mHasFrontFlash;
   /**
    * The directory is worked out once, when SNGL is built, under the public Pictures directory.
    * The path is not checked or created here.
    */
   private File mStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Ok Selfie");
   private boolean mShouldModifyOriginal = false;
   
   public String getVoiceDialect() {
      return mVoiceDialect;
   }

   public void setHasTimer(boolean aHasTimer) {
      mHasTimer = aHasTimer;
   }

   public boolean getHasTimer() {
      return mHasTimer;
   }

   public void setTimerLength(int aTimerLength) {
      mTimerLength = aTimerLength;
   }

   public int getTimerLength() {
      return mTimerLength;
   }

   public void setDefaultSelfieCameraIndex(int aIndex) {
      mSelfieCameraIndex = aIndex;
      for (DefaultCameraChangedListener listener : mDefCamChangedListeners) {
         listener.defaultCameraChanged();
      }
   }

   public int getDefaultSelfieCameraIndex() {
      return mSelfieCameraIndex;
   }
   
   public void setDefaultPictureCameraIndex(int aIndex) {
      mPictureCameraIndex = aIndex;
      for (DefaultCameraChangedListener listener : mDefCamChangedListeners) {
         listener.defaultCameraChanged();
      }
   }
   
   public int getDefaultPictureCameraIndex() {
      return mPictureCameraIndex;
   }

   public boolean getHasFrontFlash() {
      return mHasFrontFlash;
   }

   public File getStorageDirectory() {
      return mStorageDir;
   }

   public boolean getShouldModifyOriginal() {
      return mShouldModifyOriginal;
   }

   public void setShouldModifyOriginal(boolean aShouldModifyOriginal) {
      mShouldModifyOriginal = aShouldModifyOriginal;
   }

}
