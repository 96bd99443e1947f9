package com.brareren.okselfie;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The simulated device's camera sensor: a picture is a real 64x48 JPEG of AppTestBase.picture,
 * so a test can tell how the app turned it. As on a device, it is handed over through the main
 * looper after takePicture returns, and asking again before then throws.
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {

    @RealObject
    private Camera camera;
    private boolean taking;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        if (taking) {
            throw new RuntimeException("takePicture failed");
        }
        taking = true;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppTestBase.picture(64, 48).compress(Bitmap.CompressFormat.JPEG, 100, out);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                taking = false;
                jpeg.onPictureTaken(out.toByteArray(), camera);
            }
        });
    }
}
