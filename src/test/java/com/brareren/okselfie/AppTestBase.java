package com.brareren.okselfie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brareren.okselfie.processing.ProcessingActivity;
import com.brareren.okselfie.settings.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The simulated device every test runs on: a back camera 0 and a front camera 1, AsyncTasks run
 * in step, the app's process-wide state as after a fresh start, and the activities a test started
 * ended after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    /** Where AsyncTasks wait until the test lets them run, as slow work on a device would. */
    protected PausedExecutorService background;
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        CustomApplication.activityPaused();
        CustomApplication.voiceRecognitionStopped();
        Preferences.SNGL.load(app);
        // The storage folder is fixed when Preferences first loads, so it outlives a test.
        File[] left = Preferences.SNGL.getStorageDirectory().listFiles();
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
    }

    @After
    public void endActivities() {
        Collections.reverse(controllers);
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
                // finished or destroyed by the test itself
            }
        }
        CustomApplication.activityPaused();
    }

    /** Starts the activity that the manifest names as launcher, with the given extras. */
    protected Activity launchFromManifest(Intent aExtras) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        Class<? extends Activity> launcher =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        intent.setClassName(app, launcher.getName());
        if (aExtras != null) {
            intent.putExtras(aExtras);
        }
        return start(launcher, intent);
    }

    protected <T extends Activity> T start(Class<T> aClass, Intent aIntent) {
        ActivityController<T> controller = Robolectric.buildActivity(aClass, aIntent);
        controllers.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    protected <T extends Activity> ActivityController<T> controllerOf(T aActivity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == aActivity) {
                @SuppressWarnings("unchecked")
                ActivityController<T> result = (ActivityController<T>) controller;
                return result;
            }
        }
        return null;
    }

    /** Runs the AsyncTasks waiting in the background, then what they posted back. */
    protected void runBackground() {
        background.runAll();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Centres of the camera bar's items on the 320 px wide screen, and their height. */
    static final float SETTINGS_X = 30, GALLERY_X = 86, SHOOT_X = 160, TIMER_X = 234, SWITCH_X = 290;

    protected Activity launchCamera() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("HAS_SHOWN_TUTORIAL", true).commit();
        return launchFromManifest(null);
    }

    protected static void tapBar(Activity aActivity, float aX) {
        View bar = aActivity.findViewById(R.id.camera_bottomBar);
        tap(bar, aX, bar.getHeight() * 0.75f);
    }

    protected static void advance(long aMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMillis));
    }

    /** The processing screens the camera screen started, each for the picture it was given. */
    protected static String nextProcessedPicture(Activity aActivity) {
        Intent started = shadowOf(aActivity).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        assertEquals(ProcessingActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra(ProcessingActivity.ARG_FILE_NAME);
    }

    /** Centres of the editor bar's items: the review set, then the caption set. */
    static final float DELETE_X = 48, FILTER_X = 104, EDIT_X = 160, SHARE_X = 216, DONE_X = 272;
    static final float CAPTION_CANCEL_X = 104, CAPTION_TEXT_X = 160, CAPTION_DONE_X = 216;

    protected File photo(int aOrientation) throws Exception {
        return writeJpeg(new File(Preferences.SNGL.getStorageDirectory(), "IMG_1.jpg"), 640, 480, aOrientation);
    }

    protected ProcessingActivity open(String aPath) {
        Intent intent = new Intent(app, ProcessingActivity.class);
        intent.putExtra(ProcessingActivity.ARG_FILE_NAME, aPath);
        ProcessingActivity activity = start(ProcessingActivity.class, intent);
        runBackground();
        return activity;
    }

    protected static void tapEditBar(Activity aActivity, float aX) {
        View bar = aActivity.findViewById(R.id.edit_bottomBar);
        tap(bar, aX, bar.getHeight() * 0.75f);
    }

    /** What the editor page shows, as a bitmap of its size. */
    protected static Bitmap editorPixels(Activity aActivity) {
        View preview = aActivity.findViewById(R.id.edit_imagePreviewView);
        Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected static int pagerPage(Activity aActivity) {
        return ((ViewPager) aActivity.findViewById(R.id.processingActivity_viewPager)).getCurrentItem();
    }

    protected static Fragment page(ProcessingActivity aActivity, int aIndex) {
        return aActivity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.processingActivity_viewPager + ":" + aIndex);
    }

    /** A finger put down and lifted at (x, y) of the view. */
    protected static void tap(View aView, float aX, float aY) {
        long now = SystemClock.uptimeMillis();
        aView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, aX, aY, 0));
        aView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, aX, aY, 0));
        idle();
    }

    /** A w x h picture, blue with a red top-left quadrant, so a test can tell how it was turned. */
    protected static Bitmap picture(int aWidth, int aHeight) {
        Bitmap bitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, aWidth / 2, aHeight / 2, red);
        return bitmap;
    }

    /** Writes picture(w, h) as a JPEG with the given EXIF orientation. */
    protected static File writeJpeg(File aFile, int aWidth, int aHeight, int aOrientation) throws Exception {
        aFile.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(aFile);
        picture(aWidth, aHeight).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(aFile.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(aOrientation));
        exif.saveAttributes();
        return aFile;
    }

    protected static boolean isRed(int aColor) {
        return Color.red(aColor) > 200 && Color.blue(aColor) < 60;
    }

    protected static boolean isBlue(int aColor) {
        return Color.blue(aColor) > 200 && Color.red(aColor) < 60;
    }
}
