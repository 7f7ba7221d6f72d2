/*
 * Keeps media rows in one in-memory SQLite table, where the kind column (the URI's second path
 * segment, such as images or video) separates images from videos. Every call turns its URI into a
 * kind, plus an id when the path has a fourth segment, through where and args, which must agree on
 * the order of their placeholders. insert fills in the size and dates from the file and returns a
 * URI ending in the new row's id, which later calls read as that single row.
 */
package com.elvator.rmbread;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's media store as the app uses it (Robolectric's own refuses the paths it writes):
 * images and videos, each row with its file's path, name, type, description and size, and added
 * and modified at the times given or else its file's; as on a device, a URI that ends in a row's
 * id names that row. Install it with Robolectric.setupContentProvider(MediaStoreProvider.class,
 * "media").
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Made in onCreate, so every call needs the provider to have been created first; the table
     * lives in memory and only as long as this instance.
     */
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
     * The selection within the rows the uri names: a kind of media
     * (content://media/external/images/media) or one row of it (.../media/7).
     */
    private static String where(Uri uri, String selection) {
        String rows = uri.getPathSegments().size() > 3 ? "kind = ? and _id = ?" : "kind = ?";
        // The caller's selection is put in brackets so that an or inside it cannot widen the match
        // beyond the kind and id.
        return selection == null ? rows : rows + " and (" + selection + ")";
    }

    /**
     * The values of where's parameters: the uri's kind (and id), then the selection's.
     */
    private static String[] args(Uri uri, String[] args) {
        List<String> path = uri.getPathSegments();
        // Segment 1 is the kind and segment 3, when present, the id: for .../video/media/7 with
        // args {"x"} this returns video, 7, x, the order in which where's placeholders take them.
        List<String> values = new ArrayList<>(path.subList(1, 2));
        values.addAll(path.subList(3, path.size()));
        values.addAll(Arrays.asList(args == null ? new String[0] : args));
        return values.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("media", projection, where(uri, selection), args(uri, args), null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString("_data"));
        // The defaults go in first so that putAll lets the caller's values replace them; the dates
        // are in seconds, and a missing file gives a size and modification time of 0.
        ContentValues row = new ContentValues();
        row.put("kind", uri.getPathSegments().get(1));
        row.put("_size", file.length());
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.putAll(values);
        // db.insert gives -1 when the row cannot be written, and the URI then ends in -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("media", null, row)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("media", where(uri, selection), args(uri, args));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("media", values, where(uri, selection), args(uri, args));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
