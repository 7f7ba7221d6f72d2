/*
 * Keeps user-given titles for scanned barcodes in one SQLite table created by DatabaseHelper,
 * behind a lazily created shared instance. Each method gets a database from the helper into sdb
 * before using it. insertBarcode and updateTitle stamp name_date with the current epoch
 * milliseconds, and queryAll sorts on that column to list the most recently named first. getTitle
 * turns a barcode into its title, or null.
 */
package com.elvator.rmbread;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 提供对条形码数据库的访问
 *
 */
public class BarcodeDao {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static BarcodeDao instance = null;
	private SQLiteDatabase sdb;
	private DatabaseHelper helper;

	public BarcodeDao() {
		helper = new DatabaseHelper(DMRMBApplication.getInstance());
	}

	public static BarcodeDao getInstance() {
		if (instance == null) {
			instance = new BarcodeDao();
		}
		return instance;
	}

	/**
	 * 插入条形码及用户标注的名称到数据库
	 */
	public long insertBarcode(String barcode, String title) {
		sdb = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("barcode", barcode);
		values.put("title", title);
		values.put("name_date", System.currentTimeMillis());

		// Returns the new row id, or -1 when SQLite rejects the row; a barcode already stored gets
		// another row.
		return sdb.insert(DatabaseHelper.NAME_DATABASE_TABLE_NAME, null, values);
	}

	/**
	 * 查询所有数据，并按照命名时间降序排序
	 */
	public Cursor queryAll() {
		sdb = helper.getReadableDatabase();
		// The caller owns the returned Cursor and must close it.
		return sdb.rawQuery("select * from " + DatabaseHelper.NAME_DATABASE_TABLE_NAME + " order by " +
				"name_date desc", null);
	}

	/**
	 * 根据条形码查询标注的名称
	 */
	public String getTitle(String barcode) {
		sdb = helper.getReadableDatabase();
		String title = null;
		Cursor cursor = sdb.rawQuery("select * from " + DatabaseHelper.NAME_DATABASE_TABLE_NAME + " where barcode = ?", new String[]{barcode});
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// When several rows share the barcode, the first row the query returns supplies the
			// title.
			title = cursor.getString(cursor.getColumnIndex("title"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return title;
	}

	/**
	 * 条目总数
	 */
	public int count() {
		sdb = helper.getReadableDatabase();
		Cursor cursor = sdb.rawQuery("select * from " + DatabaseHelper.NAME_DATABASE_TABLE_NAME, null);
		cursor.moveToLast();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * 更新条形码对应的命名，更新命名时间为当前时间
	 */
	public int updateTitle(String barcode, String title) {
		sdb = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("name_date", System.currentTimeMillis());
		values.put("title", title);
		// Returns the number of rows changed; 0 means the barcode has no row, and no row is
		// inserted in that case.
		return sdb.update(DatabaseHelper.NAME_DATABASE_TABLE_NAME, values, "barcode = ?", new String[]{barcode});
	}
}
