// Stand-in (stubs/): Facebook's sign-in and sharing SDK, not rebuilt here.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's share dialog (a sign-in and sharing service, not rebuilt here).
 * Presenting it hands the photos to the Facebook app for a result.
 */
public class FacebookDialog {

    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final int DIALOG_REQUEST_CODE = 0xface;

    public interface Callback {
        void onComplete(PendingCall aPendingCall, Bundle aData);

        void onError(PendingCall aPendingCall, Exception aError, Bundle aData);
    }

    public static class PendingCall {
        private final int mRequestCode;

        public PendingCall(int aRequestCode) {
            mRequestCode = aRequestCode;
        }

        public int getRequestCode() {
            return mRequestCode;
        }
    }

    public static class PhotoShareDialogBuilder {
        private final Activity mActivity;
        private final ArrayList<Uri> mPhotos = new ArrayList<Uri>();

        public PhotoShareDialogBuilder(Activity aActivity) {
            mActivity = aActivity;
        }

        public PhotoShareDialogBuilder addPhotoFiles(Collection<File> aFiles) {
            for (File file : aFiles) {
                mPhotos.add(Uri.fromFile(file));
            }
            return this;
        }

        /**
         * Whether the Facebook app is there to take the photos.
         */
        public boolean canPresent() {
            return build().mIntent.resolveActivity(mActivity.getPackageManager()) != null;
        }

        public FacebookDialog build() {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setPackage(FACEBOOK_PACKAGE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mPhotos);
            return new FacebookDialog(mActivity, intent);
        }
    }

    private final Activity mActivity;
    private final Intent mIntent;

    private FacebookDialog(Activity aActivity, Intent aIntent) {
        mActivity = aActivity;
        mIntent = aIntent;
    }

    public PendingCall present() {
        mActivity.startActivityForResult(mIntent, DIALOG_REQUEST_CODE);
        return new PendingCall(DIALOG_REQUEST_CODE);
    }
}
