/*
 * Sends a photo to the Twitter app by package name through the shared send intent, toasting when
 * the app is absent.
 */
package com.brareren.okselfie.sharing;

import android.app.Activity;

import java.io.File;

/**
 * Hands a photo to Twitter.
 */
public class TwitterSharing {

    private static final String TWITTER_PACKAGE = "com.twitter.android";

    public static void shareToTwitter(Activity aActivity, File aFile) {
        FacebookSharing.sendImageToApp(aActivity, aFile, TWITTER_PACKAGE);
    }
}
