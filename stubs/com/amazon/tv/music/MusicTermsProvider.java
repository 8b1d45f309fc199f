/*
 * Stand-in for the music application's provider, content://com.amazon.tv.music.provider: its
 * terms_of_use table holds one row whose "uri" column is the address of the music terms of use,
 * kept in the global setting music_terms_of_use_uri (no row while the setting is absent).
 */
package com.amazon.tv.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

public class MusicTermsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.amazon.tv.music.provider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "uri" });
        String terms = Settings.Global.getString(getContext().getContentResolver(), "music_terms_of_use_uri");
        if ("terms_of_use".equals(uri.getLastPathSegment()) && terms != null) {
            cursor.addRow(new Object[] { terms });
        }
        return cursor;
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

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
