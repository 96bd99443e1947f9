package com.brareren.okselfie;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The simulated device's camera sensor: a picture is a real 64x48 JPEG of AppTestBase.picture,
 * so a test can tell how the app turned it.
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppTestBase.picture(64, 48).compress(Bitmap.CompressFormat.JPEG, 100, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
