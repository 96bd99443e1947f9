/*
 * Checks the settings screen against the shared Preferences.SNGL: each test starts
 * SettingsActivity, changes preferences through their preference objects as a user would, and
 * asserts on the stored values and on the services the simulated application started or stopped.
 * CustomApplication.voiceRecognitionStarted marks the voice service as running, which decides
 * whether a change stops or restarts it.
 */
package com.brareren.okselfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.brareren.okselfie.settings.Preferences;
import com.brareren.okselfie.settings.SettingsActivity;
import com.brareren.okselfie.voice.VoiceRecognitionService;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;

public class SettingsTest extends AppTestBase {

    @SuppressWarnings("deprecation")
    @Test
    public void settingsListCamerasAndReloadPreferencesOnChange() {
        SettingsActivity settings = start(SettingsActivity.class, null);

        ListPreference selfie = (ListPreference) settings.findPreference(Preferences.KEY_PREF_MAIN_DEFAULT_SELFIE_CAMERA);
        String[] names = {"Camera 1 (Rear facing)", "Camera 2 (Front facing)"};
        // Both camera lists carry one entry per camera of the simulated device, with the camera
        // index as its value.
        assertArrayEquals(names, selfie.getEntries());
        assertArrayEquals(new String[] {"0", "1"}, selfie.getEntryValues());
        // The selfie default is camera 1 and, further down, the picture default camera 0.
        assertEquals("1", selfie.getValue());
        ListPreference picture = (ListPreference) settings.findPreference(Preferences.KEY_PREF_MAIN_DEFAULT_PICTURE_CAMERA);
        assertArrayEquals(names, picture.getEntries());
        assertEquals("0", picture.getValue());

        ((CheckBoxPreference) settings.findPreference(Preferences.KEY_PREF_MAIN_HAS_TIMER)).setChecked(false);
        // Each checkbox unchecked just above must reach Preferences at once, without reopening the
        // screen.
        assertFalse(Preferences.SNGL.getHasTimer());
        ((CheckBoxPreference) settings.findPreference(Preferences.KEY_PREF_MAIN_HAS_FRONT_FLASH)).setChecked(false);
        assertFalse(Preferences.SNGL.getHasFrontFlash());
        ((CheckBoxPreference) settings.findPreference(Preferences.KEY_PREF_MAIN_SAVE_COPY)).setChecked(false);
        // Unchecking save-copy sets the inverse flag, so the original is the file to modify.
        assertTrue(Preferences.SNGL.getShouldModifyOriginal());
        // The list stores a string, and the getter returns it as index 1.
        picture.setValue("1");
        assertEquals(1, Preferences.SNGL.getDefaultPictureCameraIndex());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void voiceSwitchStartsAndStopsService() {
        SettingsActivity settings = start(SettingsActivity.class, null);
        CheckBoxPreference voice = (CheckBoxPreference) settings.findPreference(Preferences.KEY_PREF_MAIN_VOICE_ON);
        // Voice starts off, so checking it is a change that starts the service.
        assertFalse(voice.isChecked());

        voice.setChecked(true);
        assertEquals(VoiceRecognitionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Marks the service running, so unchecking sends a stop.
        CustomApplication.voiceRecognitionStarted();
        voice.setChecked(false);
        assertEquals(VoiceRecognitionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void dialectChangeRestartsOnlyRunningService() {
        SettingsActivity settings = start(SettingsActivity.class, null);
        ListPreference dialect = (ListPreference) settings.findPreference(Preferences.KEY_PREF_MAIN_VOICE_DIALECT);
        assertEquals("en-us-semi", dialect.getValue());
        ShadowApplication device = shadowOf(app);

        dialect.setValue("en-us");
        assertEquals("en-us", Preferences.SNGL.getVoiceDialect());
        // While the service is not marked running, a dialect change only stores the value and
        // starts nothing.
        assertNull("not running: not started", device.getNextStartedService());

        CustomApplication.voiceRecognitionStarted();
        dialect.setValue("en-us-semi");
        // Once running, a dialect change stops the service and then starts it again.
        assertTrue(device.getNextStoppedService() != null);
        assertEquals(VoiceRecognitionService.class.getName(),
                device.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void upClosesSettings() {
        SettingsActivity settings = start(SettingsActivity.class, null);

        // The home item is handled, returns true, and finishes with RESULT_OK.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }
}
