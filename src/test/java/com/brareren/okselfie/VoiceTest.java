/*
 * Drives VoiceRecognitionService by feeding hypotheses straight into onPartialResult, then checks
 * which activity the app starts, with which result code and camera, and whether a picture is
 * taken. startService creates the service, checks the loading notification and runs background
 * setup, after which the notification reads ready. Commands heard while the camera, settings or
 * processing screen is shown are handled by that screen instead of by a new launch. The last tests
 * cover setup that fails or outlives the service, and copying of the speech assets into Manager's
 * directory.
 */
package com.brareren.okselfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.brareren.okselfie.processing.ProcessingActivity;
import com.brareren.okselfie.settings.SettingsActivity;
import com.brareren.okselfie.ui.CountdownView;
import com.brareren.okselfie.voice.VoiceRecognitionService;

import edu.cmu.pocketsphinx.Hypothesis;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

public class VoiceTest extends AppTestBase {

    /** The service as the system starts it, with its setup run. */
    private VoiceRecognitionService startService() {
        ServiceController<VoiceRecognitionService> controller = Robolectric.buildService(VoiceRecognitionService.class);
        VoiceRecognitionService service = controller.create().get();
        // The loading title is checked before setup runs; only after runBackground may it read
        // ready.
        assertEquals(app.getString(R.string.notification_loading_title), title(service));
        runBackground();
        return service;
    }

    private static String title(VoiceRecognitionService aService) {
        // The title is read from the EXTRA_TITLE of the last foreground notification.
        Notification notification = shadowOf(aService).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static void hear(VoiceRecognitionService aService, String aText) {
        aService.onPartialResult(new Hypothesis(aText));
        // Runs the main looper so work posted by the result handler is done before the test looks.
        idle();
    }

    private byte[] asset(String aPath) throws Exception {
        // Reads the packaged asset under voice_assets/ so copies on disk can be compared byte for
        // byte.
        InputStream in = app.getAssets().open("voice_assets/" + aPath);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return bytes;
    }

    @Test
    public void keyphraseLaunchesCameraWhichShootsOnTimer() throws Exception {
        VoiceRecognitionService service = startService();
        assertTrue(CustomApplication.isVoiceRecognitionOn());
        assertEquals(app.getString(R.string.notification_ready_title), title(service));

        hear(service, "ok selfie");

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The keyphrase alone launches MainActivity flagged as a service launch with
        // RESULT_OK_SELFIE.
        assertTrue(launch.getBooleanExtra(MainActivity.EXTRA_SERVICE_LAUNCH, false));
        assertEquals(VoiceRecognitionService.RESULT_OK_SELFIE, launch.getIntExtra(MainActivity.EXTRA_RESULT_CODE, 0));
        Activity camera = launchFromManifest(launch);
        // The camera opens camera 1 and starts a countdown, and after 3400 ms a processed picture
        // exists.
        assertFalse(((CountdownView) camera.findViewById(R.id.camera_countdownView)).getIsHidden());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        advance(3400);
        assertNotNull(nextProcessedPicture(camera));

        service.onDestroy();
        // Destroying the service clears the app's running flag.
        assertFalse(CustomApplication.isVoiceRecognitionOn());
    }

    @Test
    public void nowCommandsLaunchCameraWhichShootsAtOnceWithTheirCamera() throws Exception {
        VoiceRecognitionService service = startService();
        String[] phrases = {"ok selfie now", "ok picture now", "but first let me take a selfie"};
        // The phrases map in order to result codes 3, 4 and 5 and to cameras 1, 0 and 1; 400 ms is
        // enough because these shoot without the countdown.
        int[] cameras = {1, 0, 1};
        for (int i = 0; i < phrases.length; i++) {
            hear(service, phrases[i]);

            Intent launch = shadowOf(app).getNextStartedActivity();
            assertEquals(3 + i, launch.getIntExtra(MainActivity.EXTRA_RESULT_CODE, 0));
            Activity camera = launchFromManifest(launch);
            assertEquals(phrases[i], cameras[i], ShadowCamera.getLastOpenedCameraId());
            advance(400);
            assertTrue(phrases[i], new File(nextProcessedPicture(camera)).isFile());
            // Each camera is paused and stopped before the next phrase launches another one.
            controllerOf(camera).pause().stop();
        }
    }

    @Test
    public void visibleCameraActsAtOnceOnPictureNowAndIgnoresOtherText() throws Exception {
        VoiceRecognitionService service = startService();
        Activity camera = launchCamera();

        hear(service, "ok selfie please");
        hear(service, "ok");
        // Extra words after a keyphrase, or a lone ok, start nothing and take no picture.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(nextProcessedPicture(camera));

        hear(service, "ok picture now");
        // The command switches the shown camera to the picture camera, id 0, before shooting.
        assertEquals("the picture camera", 0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(nextProcessedPicture(camera));
    }

    @Test
    public void commandReachesCameraShownAfterRecreation() throws Exception {
        VoiceRecognitionService service = startService();
        // The command must reach the recreated activity, not the one it replaced.
        Activity camera = controllerOf(launchCamera()).recreate().get();

        hear(service, "ok picture now");

        assertNotNull(nextProcessedPicture(camera));
    }

    @Test
    public void setupThatFailsOrEndsAfterServiceStoppedNeverGoesReady() throws Exception {
        File dictionaryFolder = new File(Manager.SNGL.getSpeechAssetsDirectory(), "models/dict");
        dictionaryFolder.getParentFile().mkdirs();
        // A plain file where models/dict must be a folder makes setup fail, so the title must stay
        // at loading.
        assertTrue("a file where the dictionary's folder belongs", dictionaryFolder.createNewFile());
        VoiceRecognitionService failed = Robolectric.buildService(VoiceRecognitionService.class).create().get();
        runBackground();
        assertEquals(app.getString(R.string.notification_loading_title), title(failed));
        // Removed so the next case starts from a clean directory.
        dictionaryFolder.delete();

        ServiceController<VoiceRecognitionService> stopped = Robolectric.buildService(VoiceRecognitionService.class).create();
        // Destroyed before setup runs; when setup finishes afterwards the notification must still
        // read loading.
        stopped.destroy();
        runBackground();
        assertEquals(app.getString(R.string.notification_loading_title), title(stopped.get()));
    }

    @Test
    public void visibleSettingsCloseAndHandCodeToCamera() throws Exception {
        VoiceRecognitionService service = startService();
        Activity camera = launchCamera();
        tapBar(camera, SETTINGS_X);
        Intent opened = shadowOf(camera).getNextStartedActivityForResult().intent;
        SettingsActivity settings = start(SettingsActivity.class, opened);

        hear(service, "but first let me take a selfie");

        assertTrue(settings.isFinishing());
        // A command closes settings with RESULT_CANCELED, and that result is handed back to the
        // camera by hand, which then shoots within 400 ms.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        shadowOf(camera).receiveResult(opened, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        advance(400);
        assertNotNull("the selfie is taken at once", nextProcessedPicture(camera));
    }

    @Test
    public void visibleProcessingSavesClosesAndHandsCodeBack() throws Exception {
        VoiceRecognitionService service = startService();
        File photo = photo(1);
        ProcessingActivity processing = open(photo.getPath());

        hear(service, "ok picture");
        runBackground();

        assertTrue(new File(photo.getParent(), "IMG_1_MOD.jpg").isFile());
        assertTrue(processing.isFinishing());
        // While processing is shown, ok picture saves the copy and finishes with RESULT_CANCELED,
        // the command code travelling in the result intent under VoiceReceiver's key.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(processing).getResultCode());
        assertEquals(VoiceRecognitionService.RESULT_OK_PICTURE,
                shadowOf(processing).getResultIntent().getIntExtra(VoiceReceiver.RESULT_DATA_RESULT_CODE, 0));
    }

    @Test
    public void speechAssetsAreCopiedAndOnlyChangedCopiesRewritten() throws Exception {
        File dir = Manager.SNGL.getSpeechAssetsDirectory();
        File dictionary = new File(dir, "models/dict/2112.dic");
        File keyphrases = new File(dir, "models/grammar/keyphrase.file");

        Manager.SNGL.copySpeechAssets(app.getAssets());
        assertArrayEquals(asset("models/dict/2112.dic"), Files.readAllBytes(dictionary.toPath()));
        assertArrayEquals(asset("models/grammar/keyphrase.file"), Files.readAllBytes(keyphrases.toPath()));
        // Only one top-level entry may be written into the directory.
        assertEquals("comment lines are not assets", 1, dir.list().length);

        FileOutputStream changed = new FileOutputStream(dictionary);
        changed.write("ok OW K EY\n".getBytes());
        changed.close();
        // The dictionary now differs from its asset, while the keyphrase file keeps its content
        // and only gets an old timestamp.
        keyphrases.setLastModified(1000);
        Manager.SNGL.copySpeechAssets(app.getAssets());

        assertArrayEquals(asset("models/dict/2112.dic"), Files.readAllBytes(dictionary.toPath()));
        // The changed dictionary is rewritten, but the equal keyphrase file keeps time 1000, so a
        // differing timestamp alone does not cause a rewrite.
        assertEquals("an equal copy is left alone", 1000, keyphrases.lastModified());
    }
}
