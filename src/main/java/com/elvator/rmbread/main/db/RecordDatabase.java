/*
 * Keeps recognition and conversation records in one SQLite table, reached through a single lazily
 * created helper. Inserts trim older rows that share a data type and type, and listings page
 * through rows of one main type. Content is stored as a JSON array that queryContent parses into
 * TalkRecognizerRecord items. The schema is at version 2, and databases created at version 1 gain
 * the duration column in onUpgrade.
 */
package com.elvator.rmbread.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.ocr.entity.TalkRecognizerRecord;

import java.text.MessageFormat;
import java.util.List;

public class RecordDatabase extends SQLiteOpenHelper {

    private static final int VERSION = 2;
    private static final String TABLE = "tb_ocr_talk";
    private static final String ROW_ID = "_id";
    private static final String ROW_TYPE = "type";
    private static final String ROW_CONTENT = "content";
    private static final String ROW_DATETIME = "cdate";
    private static final String ROW_IMAGE = "image";
    private static final String ROW_LAST_CONTENT = "last_content";
    private static final String ROW_DATA_TYPE = "data_type";
    private static final String ROW_MAIN_TYPE = "main_type";
    private static final String ROW_DURATION = "duration";

    private static RecordDatabase instance;

    /**
     * Creates the helper on the first call from the application context and returns the same
     * instance afterwards. The database file itself only opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public static RecordDatabase getInstance() {
        if (instance == null) {
            Context context = DMRMBApplication.getInstance().getApplicationContext();
            instance = new RecordDatabase(context);
        }
        return instance;
    }

    private RecordDatabase(Context context) {
        super(context, "db_recognize_record", null, VERSION);
    }

    /**
     * Maps an engine number to a display label: 0, 1 and 2 each have their own label, and any
     * other value falls back to the label for 1.
     */
    public static String modelName(int engine) {
        String modelName = "";
        switch (engine) {
            case 0:
                modelName = "谷歌Gemini 大模型（按次计费）";
                break;
            case 1:
                modelName = "Vivo蓝心大模型（免费）";
                break;
            case 2:
                modelName = "讯飞星火认知大模型（有限免费）";
                break;
            default:
                modelName = "Vivo蓝心大模型（免费）";
        }
        return modelName;
    }

    /**
     * 插入数据，同一数据类型和类型只保留最近200条
     */
    public int insertRecord(int mainType, int type, int dataType, String lastContent, String content, String image, int duration) {
        SQLiteDatabase db = getWritableDatabase();

        // The inner select keeps the newest 200 ids of this data type and type, so other data
        // types' rows never push these out. Rows of this data type and type outside those ids
        // are deleted, then the new row is added.
        db.execSQL("delete from " + TABLE + " where "
                + ROW_DATA_TYPE + " = " + dataType + " and type=" + type + " and "
                + ROW_ID + " not in (select " + ROW_ID
                + " from " + TABLE + " where " + ROW_DATA_TYPE + " = ? and type=" + type
                + " order by " + ROW_ID + " desc limit 200)", new Object[]{dataType});

        ContentValues cv = new ContentValues();
        cv.put(ROW_MAIN_TYPE, mainType);
        cv.put(ROW_DATA_TYPE, dataType);
        cv.put(ROW_TYPE, type);
        cv.put(ROW_CONTENT, content);
        // Stores the creation time as epoch milliseconds in the column declared as datetime;
        // updateRecord overwrites it later.
        cv.put(ROW_DATETIME, System.currentTimeMillis());
        cv.put(ROW_LAST_CONTENT, lastContent);
        cv.put(ROW_IMAGE, image);
        cv.put(ROW_DURATION, duration);

        // Returns the new row id cast to int, or -1 when SQLite rejects the insert.
        return (int) db.insert(TABLE, null, cv);
    }

    /**
     * 分页查询指定模型的记录，每页20条，多取一条用于判断是否有下一页
     */
    public Cursor queryRecords(int mainType, boolean desc, int page) {
        String queryStatement;
        String limit;
        // Pages are 1-based: page 1 gives "21 OFFSET 0" and page 3 gives "21 OFFSET 40", so rows
        // 41 to 61. A 21st row in the result means another page follows.
        limit = "21 OFFSET " + String.valueOf((page - 1) * 20);
        // The image column is left out of this select, so listings never load image data;
        // queryImage fetches it for one id.
        queryStatement =
                "select " + ROW_ID + "," + ROW_TYPE + "," + ROW_CONTENT +
                        "," + ROW_DATETIME + "," + ROW_LAST_CONTENT + "," + ROW_DATA_TYPE + "," +
                        ROW_MAIN_TYPE + "," + ROW_DURATION + " from " + TABLE + " where " + ROW_MAIN_TYPE + "=" + mainType +
                        " order by " + RecordDatabase.ROW_ID + (desc ? " desc" : " asc") + " limit " + limit;
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(queryStatement, null);
    }

    /**
     * 修改回答内容
     */
    public void updateRecord(int dataId, String result, String lastContent) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ROW_CONTENT, result);
        cv.put(ROW_DATETIME, System.currentTimeMillis());
        cv.put(ROW_LAST_CONTENT, lastContent);
        // Only content, time and last content change; the type fields, image and duration keep
        // their stored values.
        db.update(TABLE, cv, ROW_ID + "=?", new String[]{String.valueOf(dataId)});
    }

    /**
     * 根据id数组删除记录
     */
    public void deleteByIds(int... ids) {
        // For ids 3, 7 and 9 the loop builds the clause "_id in (3,7,9)".
        String idList = "(";
        for (int i = 0; i < ids.length; i++) {
            if (i != 0) {
                idList += ",";
            }
            idList += ids[i];
        }
        idList += ")";
        getWritableDatabase().delete(TABLE, ROW_ID + " in " + idList, null);
    }

    /**
     * 根据main type删除记录
     */
    public boolean deleteByMainType(int mainType) {
        SQLiteDatabase db = getWritableDatabase();

        int deleted = db.delete(TABLE, ROW_MAIN_TYPE + "=" + mainType, null);
        // True when any row was deleted; deleting none gives false.
        return deleted > 0 ? true : false;
    }

    /**
     * 根据id删除记录
     */
    public void deleteById(int id) {
        getWritableDatabase().delete(TABLE, ROW_ID + "=" + id, null);
    }

    public String queryImage(int id) {
        String image = null;

        SQLiteDatabase db = getReadableDatabase();
        // _id is the primary key, so at most one row can match.
        Cursor cursor = db.query(TABLE, new String[]{ROW_IMAGE}, ROW_ID + "=" + id, null, null, null, ROW_ID + " asc", "1");
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        if (cursor.moveToFirst()) {
            image = cursor.getString(cursor.getColumnIndex(ROW_IMAGE));
            cursor.close();
        }
        return image;
    }

    public List<TalkRecognizerRecord> queryContent(int id) {
        List<TalkRecognizerRecord> talkRecognizerRecord;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{ROW_CONTENT}, ROW_ID + "=" + id, null, null, null, ROW_ID + " asc", "1");
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        // Column 0 is content, the only column selected.
        String response = cursor.getString(0);
        // Content must be a JSON array of records. A parse failure returns null, and the finally
        // block still closes the cursor before either return.
        try {
            talkRecognizerRecord = JSON.parseArray(response, TalkRecognizerRecord.class);
        } catch (Exception e) {
            return null;
        } finally {
            cursor.close();
        }
        return talkRecognizerRecord;
    }

    // 返回true表示该main type下没有记录
    public boolean hasNoRecords(int mainType) {
        SQLiteDatabase db = getReadableDatabase();
        // Fetching at most one id is enough to tell whether any row of this main type exists.
        Cursor cursor = db.query(TABLE, new String[]{"_id"}, "main_type=" + mainType, null, null, null, "_id asc", "1");
        int count = cursor.getCount();
        cursor.close();
        return count == 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // MessageFormat fills {0} with the table name and {1} to {9} with the columns in the order
        // passed below, so the two lists must stay aligned.
        String formatSQL = "create table {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER, {3} TEXT, {4} datetime, {5} TEXT, {6} TEXT, {7} INTEGER, {8} INTEGER, {9} INTEGER)";
        String sql = MessageFormat.format(formatSQL, TABLE, ROW_ID, ROW_TYPE, ROW_CONTENT, ROW_DATETIME,
                ROW_IMAGE, ROW_LAST_CONTENT, ROW_DATA_TYPE, ROW_MAIN_TYPE, ROW_DURATION);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 needs a change: it adds the duration column that onCreate
        // already declares for new databases. Any other old version falls to the default and
        // changes nothing.
        switch (oldVersion) {
            case 1:
                db.execSQL("alter table " + TABLE + " add column " + ROW_DURATION + " INTEGER");
                break;
            default:
                break;
        }
    }
}
