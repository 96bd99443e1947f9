/*
 * Helpers that read a bitmap's pixels into a flat ARGB array and pull a timestamp out of a file
 * name.
 */
package com.brareren.okselfie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Utils {

	private static final String TIME_STAMP_PREFIX = "_";
	private static final String TIME_STAMP_SUFFIX = ".";

	/**
	 * Row-major with a stride equal to the width, so pixel (x, y) is at y * width + x.
	 */
	public static int[] loadColors(Bitmap aBitmap) {
		int []result = new int[aBitmap.getWidth() * aBitmap.getHeight()];
		aBitmap.getPixels(result, 0, aBitmap.getWidth(), 0, 0, aBitmap.getWidth(), aBitmap.getHeight());

		return result;
	}

	public static int[] loadColors(File aFile) {
		Bitmap bitmap = BitmapFactory.decodeFile(aFile.getAbsolutePath());
		int []result = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(result, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		bitmap.recycle();

		return result;
	}

	public static String getTimeStampFromFile(File aFile) {
		String filename = aFile.getName();

		// Takes the text between the first underscore and the next dot after it; "IMG_1234.jpg"
		// gives "1234".
		int start = filename.indexOf(TIME_STAMP_PREFIX, 0) + 1;
		int end = filename.indexOf(TIME_STAMP_SUFFIX, start);

		return filename.substring(start, end);
	}
}
