/*
 * Opens the app's SQLite file and creates its two tables the first time the database is made.
 * data_cache is keyed by url, so it holds one text per url. download_info has no key, so the same
 * magazine and user pair can be stored twice.
 */
package com.cyrano.webread.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 缓存数据库：data_cache 保存服务端应答，download_info 记录已下载的杂志
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "webread.db";
	private static final int DB_VERSION = 1;
	private static DatabaseHelper instance;
	private Context context;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * 每个应用进程共用一个实例
	 */
	public static synchronized DatabaseHelper getDbHelperInstance(Context context) {
		// Only the application context is stored. A call whose application context differs from
		// the stored one replaces the instance.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table data_cache(url text primary key, content text)");
		db.execSQL("create table download_info(magazineid text, userid text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
