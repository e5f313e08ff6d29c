/*
 * SQLiteOpenHelper that keeps pending log records, one row each. Callers insert text, read every
 * row oldest first, and delete a row or raise its attempt count by id. All four data methods are
 * synchronized on the helper, so calls from different threads run one at a time.
 */
package com.yy.udbauth.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 未上传成功的日志记录(已加密)存在SQLite中，等待下次上传。
 */
public class DBLogManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "udbauth_log.db";
	private static final String TABLE = "log";

	public static class DataInfo {
		public long id;
		public String data;
	}

	public DBLogManager(Context context) {
		// Schema version 1 with no upgrade steps. Changing the table needs a higher version and
		// code in onUpgrade.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT never reuses the id of a deleted row, so an id from queryAll names one row
		// until it is deleted. Because data is NOT NULL, inserting null makes insert return -1 and
		// no row is added.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, attempt_times INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void insert(String data) {
		ContentValues values = new ContentValues();
		values.put("data", data);
		getWritableDatabase().insert(TABLE, null, values);
	}

	public synchronized List<DataInfo> queryAll() {
		List<DataInfo> infos = new ArrayList<DataInfo>();
		// Ordered by id ascending, which is insertion order.
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"id", "data"}, null, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				DataInfo info = new DataInfo();
				info.id = cursor.getLong(0);
				info.data = cursor.getString(1);
				infos.add(info);
			}
		} finally {
			// Closed in finally so an exception while reading does not leak the cursor.
			cursor.close();
		}
		return infos;
	}

	public synchronized void delete(long id) {
		getWritableDatabase().delete(TABLE, "id = ?", new String[] {String.valueOf(id)});
	}

	public synchronized void increaseAttemptTimes(long id) {
		getWritableDatabase().execSQL("UPDATE " + TABLE + " SET attempt_times = attempt_times + 1 WHERE id = ?", new Object[] {id});
	}
}
