/*
 * Checks the first launch of the launcher activity: the camera preview fills the frame, camera 1
 * opens first, the voice service is started and the tutorial overlay is shown. Later launches must
 * find the tutorial hidden, and taps on the overlay either step through it or close it at once.
 */
package com.brareren.okselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.brareren.okselfie.camera.CameraPreview;
import com.brareren.okselfie.ui.TutorialView;
import com.brareren.okselfie.voice.VoiceRecognitionService;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsCameraScreenAndTutorialOnce() throws Exception {
        Activity activity = launchFromManifest(null);

        assertTrue(activity instanceof MainActivity);
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.camera_frameLayout);
        assertTrue(frame.getChildAt(0) instanceof CameraPreview);
        assertEquals("the selfie camera opens first", 1, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(activity.findViewById(R.id.camera_bottomBar));
        TutorialView tutorial = (TutorialView) activity.findViewById(R.id.camera_tutorialView);
        assertFalse(tutorial.getIsHidden());
        Intent service = shadowOf(app).getNextStartedService();
        // Launching the camera screen also starts the voice recognition service.
        assertEquals(VoiceRecognitionService.class.getName(), service.getComponent().getClassName());

        // A second launch in the same test finds the tutorial hidden, so its seen state outlives
        // the first activity.
        Activity second = launchFromManifest(null);
        assertTrue(((TutorialView) second.findViewById(R.id.camera_tutorialView)).getIsHidden());
    }

    @Test
    public void tutorialStepsThroughThreeScreensThenHides() throws Exception {
        TutorialView tutorial = (TutorialView) launchFromManifest(null).findViewById(R.id.camera_tutorialView);
        float x = tutorial.getWidth() / 2f;
        float y = tutorial.getHeight() / 2f;

        // Three taps in the middle step through the screens; after two it is still shown and the
        // third hides it.
        tap(tutorial, x, y);
        tap(tutorial, x, y);
        assertFalse(tutorial.getIsHidden());
        tap(tutorial, x, y);
        assertTrue(tutorial.getIsHidden());
    }

    @Test
    public void tutorialCloseHidesAtOnce() throws Exception {
        TutorialView tutorial = (TutorialView) launchFromManifest(null).findViewById(R.id.camera_tutorialView);

        // Both coordinates come from the width, giving a point near the top right corner, e.g.
        // (180, 20) on a 200 wide view; a tap there hides the tutorial at once.
        tap(tutorial, tutorial.getWidth() * 0.9f, tutorial.getWidth() * 0.1f);

        assertTrue(tutorial.getIsHidden());
    }
}
