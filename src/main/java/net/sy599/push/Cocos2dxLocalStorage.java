/*
 * Opens the game engine's key-value SQLite table and reads single values from it through static
 * state. init must run before getItem or destory, since both use the database and table name that
 * it sets; a second init replaces them without closing the first database.
 */
package net.sy599.push;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 读取游戏引擎的本地存储：引擎写入的SQLite文件，表中为key、value两列。
 */
public class Cocos2dxLocalStorage {
	private static SQLiteDatabase database;
	private static String table;

	public static void init(Context context, String dbName, String tableName) {
		table = tableName;
		// Version 1 with an empty onUpgrade. onCreate runs whenever the file's version is still 0,
		// which a file the engine wrote may be, so IF NOT EXISTS keeps it from failing on an
		// existing table.
		database = new SQLiteOpenHelper(context, dbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(key TEXT PRIMARY KEY, value TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public static String getItem(String key) {
		Cursor cursor = database.rawQuery("SELECT value FROM " + table + " WHERE key=?", new String[] { key });
		try {
			// Returns null when no row has the key; key is the primary key, so at most one row
			// matches.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public static void destory() {
		database.close();
	}
}
