/*
 * Exercises the share menu of the photo editor: tapping the share item saves the photo and shows a
 * list dialog of eight targets, and each pick must start an intent aimed at that target carrying
 * the saved file's Uri. install registers a fake activity with an intent filter in the shadow
 * package manager so lookups find an app, and checkActivities makes intents no app resolves fail,
 * which drives the fallback toasts. The Facebook pick is started for result, and the editor
 * fragment must match its request code before the result reaches the logging callback.
 */
package com.brareren.okselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.brareren.okselfie.processing.ProcessingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SharingTest extends AppTestBase {

    /**
     * Titles in the order the dialog must list them; an index here is the item passed to share().
     */
    private static final String[] TITLES = {"Facebook", "Messenger", "Instagram", "Twitter", "Email", "Text", "Google+", "Other"};

    /** Opens a photo, taps share and picks menu item i; returns the saved file's Uri. */
    private Uri share(ProcessingActivity aActivity, int aItem) {
        tapEditBar(aActivity, SHARE_X);
        // The share tap saves first, so the file must be written before the menu is read.
        runBackground();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(aItem);
        idle();
        // The Uri is built from the file manager's modified file after the pick, so it names the
        // file that was saved.
        return Uri.fromFile(aActivity.getFileManager().getModifiedFile());
    }

    /** Puts an app that takes the action (on images, with a type) on the simulated device. */
    private void install(String aPackage, String aAction, String aType) throws Exception {
        // The activity is named after the package plus .Share, e.g. com.facebook.katana.Share.
        ComponentName component = new ComponentName(aPackage, aPackage + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // A null type gives a filter on the action alone.
        IntentFilter filter = aType == null ? new IntentFilter(aAction) : new IntentFilter(aAction, aType);
        // Implicit intents resolve only to activities whose filters include the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static Intent chosen(Intent aChooser) {
        assertEquals(Intent.ACTION_CHOOSER, aChooser.getAction());
        // Unwraps a chooser: the outer intent must be ACTION_CHOOSER, and the wrapped target
        // intent is returned.
        return aChooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareMenuHandsSavedPhotoToEachTarget() throws Exception {
        ProcessingActivity activity = open(photo(1).getPath());
        tapEditBar(activity, SHARE_X);
        runBackground();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(TITLES.length, items.getCount());
        for (int i = 0; i < TITLES.length; i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            assertEquals(TITLES[i], item.getTitle().toString());
            assertNotNull(item.getIcon());
        }
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Facebook is the only target installed here; with activity checks off, the other picks
        // are recorded even though no app for them exists.
        install("com.facebook.katana", Intent.ACTION_SEND_MULTIPLE, "image/*");

        Uri photo = share(activity, 0);
        assertTrue("saved before sharing", new File(photo.getPath()).isFile());
        // Facebook gets ACTION_SEND_MULTIPLE started for result, so the Uri is read from a list
        // extra.
        Intent facebook = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals(photo, facebook.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        String[] packages = {"com.facebook.orca", "com.instagram.android", "com.twitter.android"};
        for (int i = 0; i < packages.length; i++) {
            // Items 1 to 3 map in order to packages[i], each with a plain ACTION_SEND.
            share(activity, i + 1);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[i], sent.getPackage());
            assertEquals(photo, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        share(activity, 4);
        Intent email = chosen(shadowOf(activity).getNextStartedActivity());
        // Email goes through a chooser wrapping a mailto intent that carries the photo and a set
        // text.
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(photo, email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getString(R.string.share_emailText), email.getStringExtra(Intent.EXTRA_TEXT));
        share(activity, 5);
        Intent text = shadowOf(activity).getNextStartedActivity();
        // Text targets a fixed messaging component and puts its text in the sms_body extra.
        assertEquals("com.android.mms.ui.ComposeMessageActivity", text.getComponent().getClassName());
        assertEquals(app.getString(R.string.share_smsText), text.getStringExtra("sms_body"));
        share(activity, 6);
        Intent plus = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(photo, plus.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getString(R.string.share_googlePlusText), plus.getStringExtra(Intent.EXTRA_TEXT));
        share(activity, 7);
        Intent other = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(photo, other.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void missingAppsLeaveScreenUpAndTextFallsBackToChooser() throws Exception {
        ProcessingActivity activity = open(photo(1).getPath());
        // From here any intent no installed app resolves is not started, which drives the
        // not-found paths.
        shadowOf(app).checkActivities(true);

        for (int i = 0; i < 4; i++) {
            share(activity, i);
            // Items 0 to 3 each show share_appNotFound, start nothing and keep the screen open.
            assertEquals(app.getString(R.string.share_appNotFound), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        share(activity, 5);
        // Text has two fallbacks: with nothing installed it shows smsNotFound; once a chooser
        // target exists it shows smsNativeNotFound and starts a chooser around ACTION_SEND.
        assertEquals(app.getString(R.string.share_smsNotFound), ShadowToast.getTextOfLatestToast());
        install("android", Intent.ACTION_CHOOSER, null);
        Uri photo = share(activity, 5);
        assertEquals(app.getString(R.string.share_smsNativeNotFound), ShadowToast.getTextOfLatestToast());
        Intent mms = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mms.getAction());
        assertEquals(app.getString(R.string.share_smsText), mms.getStringExtra("sms_body"));
        assertEquals(photo, mms.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookResultReachesHelperCallbackOnlyForTrackedDialog() throws Exception {
        ProcessingActivity activity = open(photo(1).getPath());
        install("com.facebook.katana", Intent.ACTION_SEND_MULTIPLE, "image/*");
        // Page 1 is the editor fragment, which receives the share result.
        Fragment editor = page(activity, 1);
        share(activity, 0);
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // Request code 0 is not the tracked dialog's, so nothing is logged.
        editor.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals("not the tracked dialog", 0, ShadowLog.getLogsForTag("Activity").size());
        editor.onActivityResult(requestCode, Activity.RESULT_OK, null);
        assertEquals("Success!", ShadowLog.getLogsForTag("Activity").get(0).msg);
        editor.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        // The tracked code with RESULT_OK logs Success!, and a second result for the same code is
        // dropped.
        assertEquals("a finished call is not reported twice", 1, ShadowLog.getLogsForTag("Activity").size());

        // A new share tracks the code again; a cancel then logs an error naming result 0, the
        // value of RESULT_CANCELED.
        share(activity, 0);
        editor.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("Error: java.lang.Exception: Share dialog ended with result 0",
                ShadowLog.getLogsForTag("Activity").get(1).msg);
    }
}
