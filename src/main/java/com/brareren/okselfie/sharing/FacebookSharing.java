package com.brareren.okselfie.sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brareren.okselfie.R;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.util.Collections;

/**
 * Hands a photo to Facebook or Messenger. An app that is not installed gets a toast, not a crash.
 */
public class FacebookSharing {

    private static final String MESSENGER_PACKAGE = "com.facebook.orca";

    /**
     * Presents Facebook's share dialog and has the helper track it; the helper reports the
     * dialog's result when it is handed on to the helper's onActivityResult.
     */
    public static void shareToFacebook(UiLifecycleHelper aHelper, Activity aActivity, File aFile) {
        FacebookDialog.PhotoShareDialogBuilder builder = new FacebookDialog.PhotoShareDialogBuilder(aActivity)
                .addPhotoFiles(Collections.singletonList(aFile));
        if (builder.canPresent()) {
            aHelper.trackPendingDialogCall(builder.build().present());
        } else {
            Toast.makeText(aActivity, R.string.share_appNotFound, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareToMessenger(Activity aActivity, File aFile) {
        sendImageToApp(aActivity, aFile, MESSENGER_PACKAGE);
    }

    /**
     * Sends the image stream to the app with the given package.
     */
    public static void sendImageToApp(Activity aActivity, File aFile, String aPackage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.setPackage(aPackage);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(aFile));
        try {
            aActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(aActivity, R.string.share_appNotFound, Toast.LENGTH_SHORT).show();
        }
    }
}
