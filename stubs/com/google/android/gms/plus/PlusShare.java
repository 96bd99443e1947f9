// Stand-in (stubs/): Google+ sharing from Google Play services, not rebuilt here.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google+ sharing from Google Play services (a sign-in and sharing service, not
 * rebuilt here): the builder makes the share intent from the type, text and stream it is given.
 */
public class PlusShare {

    public static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    public static class Builder {
        private final Activity mActivity;
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity aActivity) {
            mActivity = aActivity;
        }

        public Builder setType(String aType) {
            mIntent.setType(aType);
            return this;
        }

        public Builder setText(CharSequence aText) {
            mIntent.putExtra(Intent.EXTRA_TEXT, aText);
            return this;
        }

        public Builder setStream(Uri aStream) {
            mIntent.putExtra(Intent.EXTRA_STREAM, aStream);
            return this;
        }

        /**
         * Aimed at the Google+ app when it is installed, else left for any app that shares.
         */
        public Intent getIntent() {
            Intent intent = new Intent(mIntent);
            intent.setPackage(PLUS_PACKAGE);
            if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
                intent.setPackage(null);
            }
            return intent;
        }
    }
}
