/*
 * Stores OCR text in three separate SQLite databases, for manual records, automatic records and
 * photo words, and exposes them both through static helper methods and through the content
 * provider interface. Both paths share the three static open helpers. initHelpers creates them,
 * and onCreate calls it when the provider starts, so a static helper called before that
 * dereferences a null helper. Provider calls map a URI to a table through the UriMatcher codes,
 * and buildSelection merges the caller's selection with the id from single-row URIs. Each record
 * carries a cdate value, and several queries and deletes count, list or remove all rows sharing
 * one cdate together.
 */
package com.elvator.rmbread.ocr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class OcrResultProvider extends ContentProvider {

    /**
     * Base URIs for the three tables; insert appends the new row id to these.
     */
    public static final Uri manualsUri = Uri.parse("content://com.elvator.rmbread.ocr/manuals");
    public static final Uri autosUri = Uri.parse("content://com.elvator.rmbread.ocr/autos");
    public static final Uri photoWordsUri = Uri.parse("content://com.elvator.rmbread.ocr/photo_words");

    /**
     * Maps incoming URIs to the codes 1 to 6 registered below; any other URI yields NO_MATCH (-1),
     * which no case in the switches handles.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Shared by every provider instance and by the static methods; each stays null until
     * initHelpers runs.
     */
    private static ManualsDbHelper manualsHelper;
    private static AutosDbHelper autosHelper;
    private static PhotoWordsDbHelper photoWordsHelper;

    static {
        // Odd codes name a whole table, even codes the same table plus a numeric id segment;
        // buildSelection relies on the even codes to add the id clause.
        uriMatcher.addURI("com.elvator.rmbread.ocr", "manuals", 1);
        uriMatcher.addURI("com.elvator.rmbread.ocr", "manuals/#", 2);
        uriMatcher.addURI("com.elvator.rmbread.ocr", "autos", 3);
        uriMatcher.addURI("com.elvator.rmbread.ocr", "autos/#", 4);
        uriMatcher.addURI("com.elvator.rmbread.ocr", "photo_words", 5);
        uriMatcher.addURI("com.elvator.rmbread.ocr", "photo_words/#", 6);
    }

    /**
     * The caller supplies cdate, so several auto records can carry the same value and later be
     * counted, listed or deleted together by date. Returns the new row id, or -1 if
     * SQLiteDatabase.insert fails.
     */
    public static long insertAutoRecord(long cdate, String content) {
        SQLiteDatabase db = autosHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("content", content);
        contentValues.put("cdate", cdate);
        return db.insert(AutosDbHelper.TABLE_NAME, null, contentValues);
    }

    /**
     * Stamps the row with the current time in epoch milliseconds, which replaces the column's
     * CURRENT_TIMESTAMP default.
     */
    public static long insertManualRecord(String content) {
        SQLiteDatabase db = manualsHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("content", content);
        contentValues.put("cdate", System.currentTimeMillis());
        return db.insert(ManualsDbHelper.TABLE_NAME, null, contentValues);
    }

    /**
     * Returns the rows of one type, highest id first; the returned cursor is left open for the
     * caller to close.
     */
    public static Cursor queryPhotoWords(int type) {
        SQLiteDatabase db = photoWordsHelper.getReadableDatabase();
        return db.query(PhotoWordsDbHelper.TABLE_NAME, null, "type=" + type, null, null, null, PhotoWordsDbHelper._ID + " desc");
    }

    /**
     * Combines the caller's selection with an id clause for item URIs. For example, selection
     * "type=?" with args {"2"} on photo_words/7 gives "(type=?) AND (id = ?)" with args {"2","7"}.
     * With no selection on a table URI, the result is an empty string with no args.
     */
    private SelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs, int match) {
        SelectionBuilder builder = new SelectionBuilder();
        builder.addClause(selection, selectionArgs);
        // Single-item URIs restrict the selection to the id in the path
        if (match == 2 || match == 4 || match == 6) {
            // ManualsDbHelper._ID works for all three tables because each helper names its key
            // column id.
            builder.addClause(ManualsDbHelper._ID + " = ?", getIdSegment(uri));
        }
        return builder;
    }

    private String getIdSegment(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /**
     * Each helper is created only once, so later calls keep the existing helpers and ignore the
     * new context. The databases themselves open lazily, at the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public static void initHelpers(Context context) {
        if (manualsHelper == null) {
            manualsHelper = new ManualsDbHelper(context);
        }
        if (autosHelper == null) {
            autosHelper = new AutosDbHelper(context);
        }
        if (photoWordsHelper == null) {
            photoWordsHelper = new PhotoWordsDbHelper(context);
        }
    }

    public static boolean deleteAllManuals() {
        // The always-true where clause matches every row; the method returns true if at least one
        // row was removed.
        return manualsHelper.getWritableDatabase().delete(ManualsDbHelper.TABLE_NAME, "1=1", null) > 0;
    }

    public static boolean deleteAutosByDate(long date) {
        // Deletes every auto record stored with exactly this cdate; the value is written directly
        // into the SQL text.
        return autosHelper.getWritableDatabase().delete(AutosDbHelper.TABLE_NAME, "cdate" + "=" + date, null) > 0;
    }

    /**
     * For autos, this counts distinct cdate groups rather than rows, but either count is zero only
     * when the table has no rows. The cursor is closed before the method returns.
     */
    public static boolean isEmpty(boolean auto_flag) {
        Cursor cursor;
        if (auto_flag) {
            cursor = queryAutoDateCounts();
        } else {
            cursor = queryManuals();
        }
        int count = cursor.getCount();
        cursor.close();
        return count == 0;
    }

    /**
     * Builds a list such as "id in (3,5,9)" from the ids and deletes the matching rows, returning
     * true if any were removed. The manual and photo-word variants below follow the same pattern.
     */
    public static boolean deleteAutosByIds(int... ids) {
        SQLiteDatabase autosDb = autosHelper.getWritableDatabase();
        StringBuilder idSB = new StringBuilder();
        idSB.append("id in (");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                idSB.append(",");
            }
            idSB.append(ids[i]);
        }
        idSB.append(")");
        return autosDb.delete(AutosDbHelper.TABLE_NAME, idSB.toString(), null) > 0;
    }

    /**
     * Same pattern as deleteAutosByIds but on the cdate column, so each listed date's whole group
     * is removed at once.
     */
    public static boolean deleteAutosByDates(long... dates) {
        SQLiteDatabase autosDb = autosHelper.getWritableDatabase();
        StringBuilder dateSB = new StringBuilder();
        dateSB.append("cdate in (");
        for (int i = 0; i < dates.length; i++) {
            if (i > 0) {
                dateSB.append(",");
            }
            dateSB.append(dates[i]);
        }
        dateSB.append(")");
        return autosDb.delete(AutosDbHelper.TABLE_NAME, dateSB.toString(), null) > 0;
    }

    /**
     * Returns all rows sharing one cdate, highest id first.
     */
    public static Cursor queryAutosByDate(long cdate) {
        SQLiteDatabase db = autosHelper.getReadableDatabase();
        return db.query(AutosDbHelper.TABLE_NAME, null,
                AutosDbHelper.CDATE + " = " + cdate, null, null, null, AutosDbHelper._ID + " desc");
    }

    /**
     * Clears the photo words of one type, the ones the records screen lists.
     */
    public static boolean deleteAllPhotoWords(int type) {
        // The type is passed as a bound argument rather than written into the SQL text.
        return photoWordsHelper.getWritableDatabase().delete(PhotoWordsDbHelper.TABLE_NAME, PhotoWordsDbHelper.TYPE + "=?",
                new String[]{String.valueOf(type)}) > 0;
    }

    /**
     * Counterpart of deleteAutosByIds for the manuals table.
     */
    public static boolean deleteManualsByIds(int... ids) {
        SQLiteDatabase manualsDb = manualsHelper.getWritableDatabase();
        StringBuilder idSB = new StringBuilder();
        idSB.append("id in (");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                idSB.append(",");
            }
            idSB.append(ids[i]);
        }
        idSB.append(")");
        return manualsDb.delete(ManualsDbHelper.TABLE_NAME, idSB.toString(), null) > 0;
    }

    /**
     * Removes photo words with any of the given cdate values, regardless of their type.
     */
    public static boolean deletePhotoWordsByDates(long... dates) {
        SQLiteDatabase photoWordsDb = photoWordsHelper.getWritableDatabase();
        StringBuilder dateSB = new StringBuilder();
        dateSB.append("cdate in (");
        for (int i = 0; i < dates.length; i++) {
            if (i > 0) {
                dateSB.append(",");
            }
            dateSB.append(dates[i]);
        }
        dateSB.append(")");
        return photoWordsDb.delete(PhotoWordsDbHelper.TABLE_NAME, dateSB.toString(), null) > 0;
    }

    /**
     * Returns one row per distinct cdate, holding the cdate and its row count, newest date first.
     * For example, three records at cdate 100 and one at 200 give the rows (200,1) and then
     * (100,3).
     */
    public static Cursor queryAutoDateCounts() {
        SQLiteDatabase db = autosHelper.getReadableDatabase();
        return db.query(AutosDbHelper.TABLE_NAME, new String[]{AutosDbHelper.CDATE, "COUNT(*)"}, null, null, AutosDbHelper.CDATE, null, AutosDbHelper.CDATE + " desc");
    }

    /**
     * Counterpart of deleteAutosByIds for the photo words table.
     */
    public static boolean deletePhotoWordsByIds(int... ids) {
        SQLiteDatabase photoWordsDb = photoWordsHelper.getWritableDatabase();
        StringBuilder idSB = new StringBuilder();
        idSB.append("id in (");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                idSB.append(",");
            }
            idSB.append(ids[i]);
        }
        idSB.append(")");
        return photoWordsDb.delete(PhotoWordsDbHelper.TABLE_NAME, idSB.toString(), null) > 0;
    }

    /**
     * Returns every manual record, highest id first.
     */
    public static Cursor queryManuals() {
        SQLiteDatabase db = manualsHelper.getReadableDatabase();
        return db.query(ManualsDbHelper.TABLE_NAME, null, null, null, null, null, ManualsDbHelper._ID + " desc");
    }

    /**
     * Groups rows by cdate like queryAutoDateCounts, counting photo words of all types together.
     */
    public static Cursor queryPhotoWordDateCounts() {
        SQLiteDatabase db = photoWordsHelper.getReadableDatabase();
        return db.query(PhotoWordsDbHelper.TABLE_NAME, new String[]{PhotoWordsDbHelper.CDATE, "COUNT(*)"}, null, null, PhotoWordsDbHelper.CDATE, null, PhotoWordsDbHelper.CDATE + " desc");
    }

    /**
     * Unknown URIs throw here (and in update), while insert returns null and query returns null
     * for them.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        int match = uriMatcher.match(uri);
        SQLiteDatabase db;
        SelectionBuilder builder;
        switch (match) {
            // A table URI with no selection produces an empty where clause, and
            // SQLiteDatabase.delete then removes every row of that table.
            case 1:
            case 2:
                db = manualsHelper.getWritableDatabase();
                builder = buildSelection(uri, selection, selectionArgs, match);
                count = db.delete(ManualsDbHelper.TABLE_NAME, builder.getSelection(), builder.getArgs());
                break;
            case 3:
            case 4:
                db = autosHelper.getWritableDatabase();
                builder = buildSelection(uri, selection, selectionArgs, match);
                count = db.delete(AutosDbHelper.TABLE_NAME, builder.getSelection(), builder.getArgs());
                break;
            case 5:
            case 6:
                db = photoWordsHelper.getWritableDatabase();
                builder = buildSelection(uri, selection, selectionArgs, match);
                count = db.delete(PhotoWordsDbHelper.TABLE_NAME, builder.getSelection(), builder.getArgs());
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete URI: " + uri);
        }
        return count;

    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        int match = uriMatcher.match(uri);
        long id;
        // Only the table URIs (codes 1, 3 and 5) accept inserts; an item URI falls to the default
        // branch and yields null.
        switch (match) {
            case 1:
                db = manualsHelper.getReadableDatabase();
                id = db.insert(ManualsDbHelper.TABLE_NAME, null, values);
                return (id == -1) ? null : Uri.withAppendedPath(manualsUri, String.valueOf(id));
            case 3:
                db = autosHelper.getReadableDatabase();
                id = db.insert(AutosDbHelper.TABLE_NAME, null, values);
                return (id == -1) ? null : Uri.withAppendedPath(autosUri, String.valueOf(id));
            case 5:
                db = photoWordsHelper.getReadableDatabase();
                id = db.insert(PhotoWordsDbHelper.TABLE_NAME, null, values);
                return (id == -1) ? null : Uri.withAppendedPath(photoWordsUri, String.valueOf(id));
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; the helpers open their databases only
        // on first use.
        initHelpers(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null for any URI that no case matches.
        Cursor cursor = null;
        SQLiteDatabase db;
        int match = uriMatcher.match(uri);
        SelectionBuilder builder;
        switch (match) {
            case 1:
            case 2:
                db = manualsHelper.getReadableDatabase();
                builder = buildSelection(uri, selection, selectionArgs, match);
                cursor = db.query(ManualsDbHelper.TABLE_NAME, projection, builder.getSelection(), builder.getArgs(), null, null, sortOrder);
                break;
            case 3:
            case 4:
                db = autosHelper.getReadableDatabase();
                builder = buildSelection(uri, selection, selectionArgs, match);
                cursor = db.query(AutosDbHelper.TABLE_NAME, projection, builder.getSelection(), builder.getArgs(), null, null, sortOrder);
                break;
            case 5:
            case 6:
                db = photoWordsHelper.getReadableDatabase();
                builder = buildSelection(uri, selection, selectionArgs, match);
                cursor = db.query(PhotoWordsDbHelper.TABLE_NAME, projection, builder.getSelection(), builder.getArgs(), null, null, sortOrder);
                break;
        }
        if (cursor != null) {
            // The wrapper keeps the CrossProcessCursor methods reachable, and the notification URI
            // ties the cursor to any notifyChange call made on that URI.
            cursor = new CursorDelegateWrapper(cursor);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As delete does: each URI names its table, and a single-row URI only the row of its id.
        int match = uriMatcher.match(uri);
        // The selection is built before the match is checked, so an unknown URI still builds one
        // and only then throws.
        SelectionBuilder builder = buildSelection(uri, selection, selectionArgs, match);
        switch (match) {
            case 1:
            case 2:
                return manualsHelper.getWritableDatabase().update(ManualsDbHelper.TABLE_NAME, values, builder.getSelection(), builder.getArgs());
            case 3:
            case 4:
                return autosHelper.getWritableDatabase().update(AutosDbHelper.TABLE_NAME, values, builder.getSelection(), builder.getArgs());
            case 5:
            case 6:
                return photoWordsHelper.getWritableDatabase().update(PhotoWordsDbHelper.TABLE_NAME, values, builder.getSelection(), builder.getArgs());
            default:
                throw new UnsupportedOperationException("Cannot update URI: " + uri);
        }
    }

    /**
     * Accumulates WHERE clauses joined by AND, keeping their ? arguments as strings in the same
     * order as the placeholders.
     */
    private static class SelectionBuilder {
        public StringBuilder selection = new StringBuilder();
        public List<String> args = new ArrayList();

        public SelectionBuilder() {
        }

        public <T> void addClause(String clause, T... values) {
            // A null or empty clause is skipped together with its values, which keeps the args in
            // step with the placeholders.
            if (clause != null && clause.length() != 0) {
                if (this.selection.length() != 0) {
                    this.selection.append(" AND ");
                }

                // The parentheses keep an OR inside one clause from binding across the AND.
                this.selection.append("(").append(clause).append(")");
                if (values != null) {
                    for (T value : values) {
                        // Each value is converted with toString because SQLite selection arguments
                        // are passed as strings.
                        this.args.add(value.toString());
                    }
                }
            }
        }

        public String[] getArgs() {
            // Returns an empty array when no clause has added any values.
            return this.args.toArray(new String[this.args.size()]);
        }

        public String getSelection() {
            return this.selection.toString();
        }
    }

    /**
     * Owns the db_manuals database at schema version 1; its onUpgrade does nothing.
     */
    private static class ManualsDbHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = "manuals";
        public static final String _ID = "id";
        public static final String CONTENT = "content";
        public static final String CDATE = "cdate";

        private static final String DATABASE_NAME = "db_manuals";

        private ManualsDbHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // MessageFormat fills {0} to {3} with the table and column names; cdate falls back to
            // CURRENT_TIMESTAMP only when an insert omits it.
            db.execSQL(MessageFormat.format("create table {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT, {3} TIMESTAMP DEFAULT CURRENT_TIMESTAMP)", TABLE_NAME, _ID, CONTENT, CDATE));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Uses the same schema as the manuals helper, in its own db_autos database.
     */
    private static class AutosDbHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = "autos";
        public static final String _ID = "id";
        public static final String CONTENT = "content";
        public static final String CDATE = "cdate";

        private static final String DATABASE_NAME = "db_autos";

        private AutosDbHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(MessageFormat.format("create table {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT, {3} TIMESTAMP DEFAULT CURRENT_TIMESTAMP)", TABLE_NAME, _ID, CONTENT, CDATE));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static class PhotoWordsDbHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = "photo_words";
        public static final String _ID = "id";
        public static final String CONTENT = "content";
        public static final String CDATE = "cdate";
        public static final String TYPE = "type";

        private static final String DATABASE_NAME = "db_photo_words";

        private PhotoWordsDbHelper(Context context) {
            // At schema version 3, a database created at version 1 or 2 is passed through
            // onUpgrade below.
            super(context, DATABASE_NAME, null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(MessageFormat.format("create table {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT, {3} TIMESTAMP DEFAULT CURRENT_TIMESTAMP, {4} INTEGER DEFAULT 0)",
                    TABLE_NAME, _ID, CONTENT, CDATE, TYPE));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Schemas before version 3 may lack the type column, and adding it with default 0
            // places existing rows under type 0. Any exception from the ALTER is ignored, so the
            // upgrade still completes.
            if (oldVersion == 1 || oldVersion == 2) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + TYPE + " INTEGER DEFAULT 0");
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Forwards the CrossProcessCursor calls, which CursorWrapper alone does not implement, to the
     * wrapped cursor.
     */
    private class CursorDelegateWrapper extends CursorWrapper implements CrossProcessCursor {
        private CrossProcessCursor delegate;

        public CursorDelegateWrapper(Cursor cursor) {
            super(cursor);
            // The cast succeeds for cursors returned by SQLiteDatabase.query, since their classes
            // extend AbstractCursor, which implements CrossProcessCursor.
            this.delegate = ((CrossProcessCursor) cursor);
        }

        @Override
        public void fillWindow(int position, CursorWindow window) {
            // Copies rows from the underlying query result directly into the given window.
            this.delegate.fillWindow(position, window);
        }

        @Override
        public CursorWindow getWindow() {
            return this.delegate.getWindow();
        }

        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            return this.delegate.onMove(oldPosition, newPosition);
        }
    }
}
