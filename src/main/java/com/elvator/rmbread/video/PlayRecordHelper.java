/*
 * Stores one saved playback position per media uri in a SQLite table and answers lookups by uri.
 * saveRecord replaces any row for the uri, getDurationByUri reads it back, and queryAllRecords
 * lists rows newest first by a creation-time column the database fills in.
 */
package com.elvator.rmbread.video;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.MessageFormat;

public class PlayRecordHelper extends SQLiteOpenHelper {

	private static final String TB_RECORD = "record";
	private static final String COL_ID = "id";
	private static final String COL_TIME = "duration";
	private static final String COL_URI = "uri";
	private static final String COL_DATE = "cdate";

	private static final String[] COLUMNS = new String[] { COL_ID, COL_URI,
			COL_TIME, COL_DATE };

	protected PlayRecordHelper(Context context) {
		super(context, "playrecord", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// MessageFormat slots {1} to {4} take COLUMNS in order, giving columns id, uri, duration,
		// cdate; getDurationByUri relies on that order.
		String CREATE_TABLE = "create table {0} (" + "{1} INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "{2} VARCHAR(256), " + "{3} INTEGER, " + "{4} TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";

		db.execSQL(MessageFormat.format(CREATE_TABLE, TB_RECORD, COLUMNS[0], COLUMNS[1], COLUMNS[2], COLUMNS[3]));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public int getDurationByUri(String uri) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TB_RECORD, null, "uri=?", new String[] { uri },
				null, null, null);
		try {
			if (cursor.moveToFirst()) {
				// With every column selected, index 2 is duration; -1 means no record for the uri.
				return cursor.getInt(2);
			} else
				return -1;
		} finally {
			cursor.close();
		}
	}

	public void clearRecords() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TB_RECORD, "1=1", null);
	}

	public void saveRecord(String uri, long duration) {
		// Uris ending in ".dmmp4" are never recorded.
		if (uri.endsWith(".dmmp4")) {
			return;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting first keeps at most one row per uri and gives the new row a fresh cdate.
		db.delete(TB_RECORD, "uri=?", new String[] { uri });
		ContentValues values = new ContentValues();

		values.put(COL_TIME, duration);
		values.put(COL_URI, uri);
		db.insert(TB_RECORD, null, values);
	}

	public void updateUri(String originUri, String newUri) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COL_URI, newUri);
		db.update(TB_RECORD, values, "uri=?", new String[] { originUri });
	}

	public Cursor queryAllRecords() {
		SQLiteDatabase db = this.getReadableDatabase();

		// The caller owns the returned cursor and must close it.
		return db.query(TB_RECORD, null, null, null, null, null, COL_DATE
				+ " desc");
	}

	public void deleteRecord(String uri) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TB_RECORD, "uri=?", new String[] { uri });
	}
}
