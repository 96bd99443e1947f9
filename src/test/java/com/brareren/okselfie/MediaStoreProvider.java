package com.brareren.okselfie;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * The simulated device's media store: a scanned file gets a content Uri, and a query of that Uri
 * gives the file's path back.
 */
public class MediaStoreProvider extends ContentProvider {

    private final ArrayList<String> mPaths = new ArrayList<String>();

    /** Adds a file as the gallery would list it, scanned or not. */
    public Uri add(String aPath) {
        mPaths.add(aPath);
        return Uri.parse("content://media/external/images/media/" + (mPaths.size() - 1));
    }

    @Override
    public Bundle call(String aMethod, String aArg, Bundle aExtras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(aArg));
        return out;
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[] {mPaths.get(Integer.parseInt(aUri.getLastPathSegment()))});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri aUri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        return null;
    }

    @Override
    public int delete(Uri aUri, String aSelection, String[] aArgs) {
        return 0;
    }

    @Override
    public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) {
        return 0;
    }
}
