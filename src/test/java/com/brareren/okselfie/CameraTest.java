/*
 * Drives the camera screen with taps on its bottom bar and with virtual time on the main looper,
 * then checks what it started, saved or showed. The shooting tests read the saved JPEG back and
 * tell its turning and mirroring from where the test picture's red quadrant lands. The gallery
 * tests install a fake media store so a picked Uri resolves to a file path. One test drives
 * CameraPreview on its own through its surface holder callbacks.
 */
package com.brareren.okselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;

import com.brareren.okselfie.camera.CameraPreview;
import com.brareren.okselfie.processing.ProcessingActivity;
import com.brareren.okselfie.settings.Preferences;
import com.brareren.okselfie.settings.SettingsActivity;
import com.brareren.okselfie.ui.CountdownView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

public class CameraTest extends AppTestBase {

    /**
     * The screen starts on camera 1, the front one, so the shot goes through the flash first.
     */
    @Test
    public void shootWithFrontFlashSavesMirroredUprightPictureAndOpensProcessing() throws Exception {
        Activity activity = launchCamera();
        View flash = activity.findViewById(R.id.camera_flashView);

        tapBar(activity, SHOOT_X);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // Right after the tap the flash shows and nothing has started yet, because the shot waits
        // for the flash.
        assertNull(nextProcessedPicture(activity));
        // 400 ms of looper time covers the flash, the picture's arrival and the start of
        // processing.
        advance(400);

        File picture = new File(nextProcessedPicture(activity));
        assertEquals(Preferences.SNGL.getStorageDirectory(), picture.getParentFile());
        assertTrue(picture.getName().matches("IMG_.*\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(picture.getAbsolutePath());
        // The camera's picture is 64 x 48 with red over x 0..31, y 0..23, so a saved 48 x 64 means
        // it was turned a quarter.
        assertEquals(48, saved.getWidth());
        assertEquals(64, saved.getHeight());
        // Turned and mirrored, the red quadrant ends in the lower right of 48 x 64, so (36, 48) is
        // red and the upper left (12, 16) is blue.
        assertTrue("front picture turned and mirrored", isRed(saved.getPixel(36, 48)));
        assertTrue(isBlue(saved.getPixel(12, 16)));
        // The first broadcast asks the media scanner to index the saved file by its path.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(picture.getAbsolutePath(), scan.getData().getPath());
        assertEquals(View.INVISIBLE, flash.getVisibility());
    }

    @Test
    public void backCameraPictureIsTurnedWithoutFlash() throws Exception {
        Activity activity = launchCamera();
        // One switch moves to back camera 0; with no flash the picture arrives while tapBar idles
        // the looper, so no time is advanced.
        tapBar(activity, SWITCH_X);

        tapBar(activity, SHOOT_X);

        Bitmap saved = BitmapFactory.decodeFile(nextProcessedPicture(activity));
        // Turned a quarter clockwise, the top-left red quadrant lands in the upper right, so (36,
        // 16) is red.
        assertTrue("back picture turned a quarter clockwise", isRed(saved.getPixel(36, 16)));
        assertTrue(isBlue(saved.getPixel(12, 16)));
    }

    @Test
    public void secondShootBeforePictureArrivesIsIgnored() throws Exception {
        Activity activity = launchCamera();

        tapBar(activity, SHOOT_X);
        // The second tap comes while the first picture is still pending, and exactly one
        // processing screen must follow.
        tapBar(activity, SHOOT_X);
        advance(400);

        assertTrue(new File(nextProcessedPicture(activity)).isFile());
        assertNull("one picture", nextProcessedPicture(activity));
    }

    @Test
    public void pauseDuringFrontFlashDropsPictureAndShootingWorksAfterResume() throws Exception {
        Activity activity = launchCamera();
        View flash = activity.findViewById(R.id.camera_flashView);
        tapBar(activity, SHOOT_X);

        // Pausing while the flash shows must drop the shot: after the flash time nothing has
        // started and the flash view is hidden again.
        controllerOf(activity).pause();
        advance(400);
        assertNull(nextProcessedPicture(activity));
        assertEquals(View.INVISIBLE, flash.getVisibility());

        // After resuming, a new shot must still work, so the pause left nothing pending.
        controllerOf(activity).resume();
        tapBar(activity, SHOOT_X);
        advance(400);
        assertTrue(new File(nextProcessedPicture(activity)).isFile());
    }

    @Test
    public void timerCountsDownThenShootsAndRestartsOnSecondTap() throws Exception {
        Activity activity = launchCamera();
        CountdownView countdown = (CountdownView) activity.findViewById(R.id.camera_countdownView);
        assertTrue(countdown.getIsHidden());

        tapBar(activity, TIMER_X);
        assertFalse(countdown.getIsHidden());
        // Tap at 0 ms, second tap at 2000 ms restarts the count; at 4000 ms (2000 after the
        // restart) nothing is taken, and by 5400 ms (3400 after it) the picture exists and the
        // countdown is hidden.
        advance(2000);
        tapBar(activity, TIMER_X);
        advance(2000);
        assertNull("the second tap started the count again", nextProcessedPicture(activity));
        advance(1400);

        assertTrue(new File(nextProcessedPicture(activity)).isFile());
        assertTrue(countdown.getIsHidden());
    }

    @Test
    public void shootCancelsRunningTimer() throws Exception {
        Activity activity = launchCamera();
        tapBar(activity, TIMER_X);

        // Shooting during the countdown takes one picture at once; 5000 ms is more than the 3400
        // ms the timer needed above, so a timer left running would give a second picture.
        tapBar(activity, SHOOT_X);
        advance(5000);

        assertTrue(new File(nextProcessedPicture(activity)).isFile());
        assertNull("no second picture from the timer", nextProcessedPicture(activity));
        assertTrue(((CountdownView) activity.findViewById(R.id.camera_countdownView)).getIsHidden());
    }

    @Test
    public void switchCameraWrapsRound() throws Exception {
        Activity activity = launchCamera();
        // With the two cameras of the test device the switch goes 1, 0, then back to 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        tapBar(activity, SWITCH_X);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        tapBar(activity, SWITCH_X);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void settingsItemOpensSettings() throws Exception {
        Activity activity = launchCamera();

        tapBar(activity, SETTINGS_X);

        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Taps the gallery item and waits for the media scan to start the picker. */
    private Intent openGallery(Activity aActivity) throws Exception {
        tapBar(aActivity, GALLERY_X);
        // Polls at most 100 times with 20 ms of real sleep, about 2 s, idling the main looper each
        // time so posted work can run; if nothing started, the next line fails on the null result.
        for (int i = 0; i < 100 && shadowOf(aActivity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        Intent picker = shadowOf(aActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        return picker;
    }

    @Test
    public void galleryChoiceOpensProcessingScreen() throws Exception {
        // Registered under the media store authority, so the picked content Uri resolves to the
        // file path the fake store keeps.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity activity = launchCamera();
        File chosen = writeJpeg(new File(Preferences.SNGL.getStorageDirectory(), "IMG_1.jpg"), 64, 48, 1);
        Intent picker = openGallery(activity);

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(media.add(chosen.getPath())));

        Intent processing = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(chosen.getPath(), processing.getStringExtra(ProcessingActivity.ARG_FILE_NAME));
        // A gallery pick must be opened as not modifiable; the default of true makes a missing
        // extra fail as well.
        assertFalse(processing.getBooleanExtra(ProcessingActivity.ARG_CAN_MODIFY_ORIGINAL, true));
    }

    @Test
    public void emptyOrMissingGalleryChoiceShowsBadFileDialog() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity activity = launchCamera();
        File empty = new File(Preferences.SNGL.getStorageDirectory(), "IMG_2.jpg");
        empty.getParentFile().mkdirs();
        empty.createNewFile();
        Intent picker = openGallery(activity);

        // Three bad picks: an empty file, a listed path with no file behind it, and a Uri whose
        // authority no provider serves.
        Uri[] picks = {media.add(empty.getPath()), media.add(empty.getPath() + ".missing"), Uri.parse("content://none/1")};
        for (Uri pick : picks) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pick));

            // Each must start nothing and show the bad-file dialog, which is dismissed before the
            // next pick.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.cameraFragment_badFileDialogTitle),
                    shadowOf(dialog).getTitle().toString());
            dialog.dismiss();
        }
    }

    @Test
    public void previewWaitsForSurfaceAndStopsWhenItGoes() {
        Camera camera = Camera.open(0);
        CameraPreview preview = new CameraPreview(app, camera, 90);
        // Called before any surface exists, startPreview must only record the camera.
        preview.startPreview(camera, 90);
        assertFalse(shadowOf(camera).isPreviewing());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();

        // The callbacks are called by hand: creation starts the preview on this holder, and
        // destruction stops it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertFalse(shadowOf(camera).isPreviewing());
    }

    @Test
    public void newDefaultSelfieCameraReopensCamera() throws Exception {
        launchCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Setting the default selfie camera to 0 and reloading Preferences must reopen camera 0 on
        // the screen that is already running.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Preferences.KEY_PREF_MAIN_DEFAULT_SELFIE_CAMERA, "0").commit();
        Preferences.SNGL.load(app);

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
