/*
 * Shows the settings screen from R.xml.pref_main and keeps Preferences.SNGL and the voice
 * recognition service in step with it. On creation, it writes the current voice state and camera
 * indices into the shared preferences so the screen opens on them, and fills the camera lists from
 * the device. While resumed, it handles preference changes: toggling voice starts or stops the
 * service, and a new dialect restarts a running service. Any other key reloads the cached
 * settings.
 */
package com.brareren.okselfie.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.brareren.okselfie.CustomApplication;
import com.brareren.okselfie.R;
import com.brareren.okselfie.VoiceReceiver;
import com.brareren.okselfie.camera.GingerbreadCameraCode;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, VoiceReceiver {

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getActionBar().setDisplayHomeAsUpEnabled(true);
      
      // These writes happen before the change listener is registered in onResume, so they do not
      // trigger onSharedPreferenceChanged. Camera indices are written as strings because
      // ListPreference values are strings, which is also what Preferences.load parses.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor edit = sharedPref.edit();
      edit.putBoolean(Preferences.KEY_PREF_MAIN_VOICE_ON, CustomApplication.isVoiceRecognitionOn());
      edit.putString(Preferences.KEY_PREF_MAIN_DEFAULT_SELFIE_CAMERA, "" + Preferences.SNGL.getDefaultSelfieCameraIndex());
      edit.putString(Preferences.KEY_PREF_MAIN_DEFAULT_PICTURE_CAMERA, "" + Preferences.SNGL.getDefaultPictureCameraIndex());
      edit.commit();
      
      addPreferencesFromResource(R.xml.pref_main);
      ListPreference selfiePreference = (ListPreference) findPreference(Preferences.KEY_PREF_MAIN_DEFAULT_SELFIE_CAMERA);
      populateCameraChooseListView(selfiePreference);
      selfiePreference.setDefaultValue(Preferences.SNGL.getDefaultSelfieCameraIndex());
      ListPreference picturePreference = (ListPreference) findPreference(Preferences.KEY_PREF_MAIN_DEFAULT_PICTURE_CAMERA);
      populateCameraChooseListView(picturePreference);
      picturePreference.setDefaultValue(Preferences.SNGL.getDefaultPictureCameraIndex());
   }
   
   /**
    * Fills a camera list with one entry per camera. Each value is that camera's index as a string:
    * three cameras give "0", "1" and "2".
    */
   private void populateCameraChooseListView(ListPreference aPref) {
      String[] entries;
      String[] values;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
         entries = GingerbreadCameraCode.getDisplayNamesOfCameras();
         values = new String[entries.length];
         for (int i = 0; i < values.length; i++) {
            values[i] = "" + i;
         }
      } else {
         // Before Gingerbread, only one camera is offered, with value "0", matching the index that
         // Preferences.load forces.
         entries = new String[] {
            "Camera"
         };
         values = new String[] {
            "0"
         };
      }
      aPref.setEntries(entries);
      aPref.setEntryValues(values);
   }
   
   @SuppressWarnings("deprecation")
   @Override
   protected void onResume() {
      super.onResume();
      // Changes are handled only between onResume and onPause, so the listener registered here is
      // removed there.
      PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
      CustomApplication.activityResumed(this, this);
   }
   
   @SuppressWarnings("deprecation")
   @Override
   protected void onPause() {
      super.onPause();
      PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
      CustomApplication.activityPaused();
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      // The Up button closes settings with RESULT_OK. Other items fall through to the default
      // handling.
      if (item.getItemId() == android.R.id.home) {
         setResult(RESULT_OK);
         finish();
         result = true;
      } else {
         result = super.onOptionsItemSelected(item);
      }
      return result;
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // The service is toggled from its current running state rather than from the stored value,
      // so each change of this key flips it once.
      if (key.equals(Preferences.KEY_PREF_MAIN_VOICE_ON)) {
         boolean isOn = CustomApplication.isVoiceRecognitionOn();
         if (!isOn) {
            CustomApplication.startVoiceRecognitionService();
         } else {
            CustomApplication.stopVoiceRecognitionService();
         }
      } else if (key.equals(Preferences.KEY_PREF_MAIN_VOICE_DIALECT)) {
         String oldDialect = Preferences.SNGL.getVoiceDialect();
         // Reloading is what makes the new dialect readable. A running service is restarted only
         // when the value has actually changed, and a stopped one stays stopped.
         Preferences.SNGL.load(this);
         // The old dialect is null if the settings were first loaded with no activity visible.
         if (!Preferences.SNGL.getVoiceDialect().equals(oldDialect)) {
            boolean isOn = CustomApplication.isVoiceRecognitionOn();
            if (isOn) {
               CustomApplication.stopVoiceRecognitionService();
               CustomApplication.startVoiceRecognitionService();
            }
         }
      } else {
         // Any other key refreshes all cached settings, and this can notify the default camera
         // listeners.
         Preferences.SNGL.load(this);
      }
   }

   @Override
   public void commandWasReceived(int aResult) {
      Intent result = new Intent();
      result.putExtra(RESULT_DATA_RESULT_CODE, aResult);
      setResult(RESULT_CANCELED, result);
      finish();
   }
   
}
