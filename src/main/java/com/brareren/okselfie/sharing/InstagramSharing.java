/*
 * Sends a photo to the Instagram app by package name through the shared send intent, toasting when
 * the app is absent.
 */
package com.brareren.okselfie.sharing;

import android.app.Activity;

import java.io.File;

/**
 * Hands a photo to Instagram.
 */
public class InstagramSharing {

    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    public static void sendImageToInstagram(Activity aActivity, File aFile) {
        FacebookSharing.sendImageToApp(aActivity, aFile, INSTAGRAM_PACKAGE);
    }
}
