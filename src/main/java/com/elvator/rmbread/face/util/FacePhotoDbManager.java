/*
 * Holds a lazily created SQLite helper for a photo database. getInstance returns the one shared
 * manager, and init must run before the helper exists. The nested helper defines one table of
 * photo metadata, with an auto-increment ID and a creation time that defaults to local time. It
 * creates that table when the database is first opened and again on upgrade.
 */
package com.elvator.rmbread.face.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FacePhotoDbManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FacePhotoDbManager instance;
    private FacePhotoDbHelper dbHelper;

    private FacePhotoDbManager() {
    }

    public static FacePhotoDbManager getInstance() {
        if (instance == null)
            instance = new FacePhotoDbManager();
        return instance;
    }

    /**
     * Only the first call builds the helper, so a Context passed on later calls is ignored. The
     * helper is fixed at schema version 1.
     */
    public void init(Context context) {
        if (dbHelper == null)
            dbHelper = new FacePhotoDbHelper(context, 1);
    }

    public static class FacePhotoDbHelper extends SQLiteOpenHelper {

        public FacePhotoDbHelper(Context context, int version) {
            this(context, "face_photo.db", null, version);
        }

        public FacePhotoDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * IF NOT EXISTS makes this a no-op when the table already exists, so it can be run again
         * on upgrade.
         */
        public static void createTables(SQLiteDatabase db) {
            db.execSQL("" +
                    "CREATE TABLE IF NOT EXISTS photo_table (" +
                    " ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " title TEXT," +
                    " tag TEXT," +
                    " cdate TIMESTAMP DEFAULT(datetime('now', 'localtime'))," +
                    " address TEXT," +
                    " quality TEXT," +
                    " resolving_power TEXT," +
                    " url TEXT," +
                    " size LONG" +
                    " )");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }


}
