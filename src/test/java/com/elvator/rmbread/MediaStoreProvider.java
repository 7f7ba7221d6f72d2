package com.elvator.rmbread;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

/**
 * The device's media store as the app uses it (Robolectric's own refuses the paths it writes):
 * images and videos, each row with its file's path, name, type, description and size; install it
 * with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table media (_id integer primary key, kind text, _data text, _display_name text,"
                + " mime_type text, description text, picasa_id text, duration integer, _size integer,"
                + " date_added integer, date_modified integer)");
        return true;
    }

    /**
     * The selection within the kind of media the uri names (content://media/external/images/...).
     */
    private static String where(Uri uri, String selection) {
        String kind = "kind = '" + uri.getPathSegments().get(1) + "'";
        return selection == null ? kind : kind + " and (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("media", projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("kind", uri.getPathSegments().get(1));
        File file = new File(values.getAsString("_data"));
        values.put("_size", file.length());
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("media", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("media", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("media", values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
