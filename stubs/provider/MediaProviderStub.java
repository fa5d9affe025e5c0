/*
 * Answers only the scan call, numbering files from 1 in the order they were first scanned.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media provider, which Robolectric's phone lacks. It serves only the
 * scan that Android asks for when it hands a file uri to the camera app (MediaStore.scanFile):
 * the file is recorded and the answer is its content uri.
 */
public class MediaProviderStub extends ContentProvider {
    private final List<String> files = new ArrayList<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        if (!files.contains(arg)) {
            files.add(arg);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.indexOf(arg) + 1));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, unlike Android's media provider, which returns a cursor over its rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
