package com.brareren.okselfie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host: Robolectric plays a device with a back and a front camera, the
 * manifest's launcher activity is started and settles, and a PNG of its screen is written to
 * target/start.png. Run it with: mvn test -Dtest=Start
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = launchFromManifest(null);
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/start.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Started " + activity.getClass().getName() + "; its screen: " + png);
    }
}
