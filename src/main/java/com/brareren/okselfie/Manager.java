/*
 * Keeps copies of bundled voice assets on external storage in step with the app's assets.
 * copySpeechAssets reads a manifest of relative paths from the assets. For each entry it compares
 * MD5 digests of the bundled copy and the stored copy, and rewrites the stored file when it is
 * missing or differs. readAssetsFile and getChecksum supply the bytes and digests, and
 * getMD5EncryptedString hashes a string to hex.
 */
package com.brareren.okselfie;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class Manager {

	/**
	 * Single shared instance; the private constructor keeps other code from making more.
	 */
	public static final Manager SNGL = new Manager();

	private static final String VOICE_ASSETS_DIRECTORY = "voice_assets/";
	private static final String VOICE_ASSETS_FILE = "voiceAssets.txt";
	private static final String TAG = "Manager";

	private Manager() {

	}

	public File getSpeechAssetsDirectory() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/okselfie");
	}

	public void copySpeechAssets(AssetManager aAssets) {
		Log.i(TAG, "Checking speech assets");
		String assetsFile = new String(readAssetsFile(aAssets, VOICE_ASSETS_DIRECTORY + VOICE_ASSETS_FILE));

		Log.i(TAG, "Parsing assets file");
		ArrayList<String> assets = new ArrayList<String>();
		int startIndex = 0;
		int endIndex = 0;
		// Splits on newlines only. For example, "a.bin\n#x\n\nb.bin\n" gives "a.bin", "#x", "" and
		// "b.bin", with no trailing empty entry, because the loop stops once startIndex reaches
		// the length of 16.
		while(startIndex < assetsFile.length()) {
			endIndex = assetsFile.indexOf("\n", startIndex);
			if(endIndex == -1) {
				endIndex = assetsFile.length();
			}
			String currentAsset = assetsFile.substring(startIndex, endIndex);
			assets.add(currentAsset);
			startIndex = endIndex + 1;
		}

		for(String localPath : assets) {
			// Blank lines and lines starting with # are skipped, so the manifest can hold
			// comments.
			if(localPath == null || localPath.equals("") || localPath.charAt(0) == '#') {
				continue;
			}			

			File file = new File(getSpeechAssetsDirectory().getAbsolutePath() + "/" + localPath);
			Log.i(TAG, "Checking asset: " + localPath);

			byte []checkSum = null;
			byte []fileCheckSum = null;
			if(file.exists()) {
				Log.i(TAG, "File already exists");
				try {
					Log.i(TAG, "Generating checksums");
					checkSum = getChecksum(aAssets.open(VOICE_ASSETS_DIRECTORY + localPath));
					fileCheckSum = getChecksum(new FileInputStream(file));
				} catch (Exception e) {
					Log.e(TAG, "Error generating checksums for file: " + localPath);
					e.printStackTrace();
				}
			} else {
				Log.i(TAG, "File does not exsist");
			}

			// Rewrites when the file is absent, when the bundled digest could not be computed, or
			// when the stored digest differs or is null; equal digests leave the file untouched.
			if(!file.exists() || checkSum == null || !Arrays.equals(checkSum, fileCheckSum)) {
				Log.i(TAG, "Writing new file");
				// Parent directories are created on demand; if that fails, the entry is skipped
				// with only a log message.
				if(!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
					Log.e(TAG, "Error making directories");
				} else {
					try {
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(readAssetsFile(aAssets, VOICE_ASSETS_DIRECTORY + localPath));
						fos.close();
					} catch (Exception e) {
						Log.e(TAG, "Error writing file");
						e.printStackTrace();
					}
				}
			}

			Log.i(TAG, "Done with file: " + localPath);
		}
	}

	/**
	 * Returns null, after logging, when opening or reading throws.
	 */
	private byte []readAssetsFile(AssetManager aAssets, String aFileName) {
		byte []buffer = null;
		try {
			InputStream is = aAssets.open(aFileName);
			int size = is.available();
			// available() and a single read may give less than the whole asset, so it is read to
			// the end.
			ByteArrayOutputStream out = new ByteArrayOutputStream(size);
			byte []chunk = new byte[1024];
			for (int read = is.read(chunk); read != -1; read = is.read(chunk)) {
				out.write(chunk, 0, read);
			}
			buffer = out.toByteArray();
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "Error reading file");
			e.printStackTrace();
		}

		return buffer;
	}

	public static byte[] getChecksum(InputStream aIn)
	{
		byte []result = null;
		try
		{
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;
			do 
			{
				numRead = aIn.read(buffer);
				if (numRead > 0)
				{
					complete.update(buffer, 0, numRead);
				}
			} 
			while (numRead != -1);
			aIn.close();
			result = complete.digest();
		}
		catch(Exception e) {
			// Any failure, including an unavailable algorithm, yields null, which copySpeechAssets
			// treats as a reason to rewrite.
			return null;
		}

		return result;
	}

	public static String getMD5EncryptedString(String encTarget){
		MessageDigest mdEnc = null;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Exception while encrypting to md5");
			e.printStackTrace();
		}
		byte[] targetBytes = encTarget.getBytes();
		mdEnc.update(targetBytes, 0, targetBytes.length);
		// BigInteger drops leading zeros, so a digest starting with byte 0x0a prints as 31 hex
		// digits, and the loop pads it back to 32.
		String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
		while(md5.length() < 32 ){
			md5 = "0"+md5;
		}
		return md5;
	}
}
