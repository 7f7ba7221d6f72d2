/*
 * Opens the SQLite file db_url at schema version 2. It creates the barcode table with an
 * autoincrement id, a required barcode, an optional title and name_date.
 */
package com.elvator.rmbread;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建数据库表格
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	static final String NAME_DATABASE_TABLE_NAME = "barcode_name_db";// 数据库表的名称

	DatabaseHelper(Context context) {
		super(context, "db_url", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + NAME_DATABASE_TABLE_NAME + " ("
				+ "id integer primary key autoincrement, "
				+ "barcode text not null, "
				+ "title text, "
				+ "name_date long);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
