/*
 * Opens the SQLite database "sqdata" and writes its tweet tables. The first open at version 1
 * creates five tables; onClear and onClearHome empty tw_summary and home_tw_summary, and onInsert
 * and onInsertHome add one row each with bound parameters. The public fields hold the values of
 * the last insert made through this helper.
 */
package com.ru426.android.smart_url_lite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.URL;
import java.util.Date;

public class MyDBHelper extends SQLiteOpenHelper  {
	private final static String DBNAME = "sqdata";
	/**
	 * Overwritten by each insert with the values it wrote.
	 */
	public String userName = "", Tweet = "", sid = "";
	public Date Tw_time = null;
	public URL Tw_img = null;

	public MyDBHelper(final Context context) {
		// Version 1 with the default cursor factory; onCreate runs only when the database file
		// does not exist yet.
		super(context, DBNAME, null, 1);
		// DB作成
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 最初にtableを作る
		final String ddl1 = "create table home_tw_summary ("
				+ "name text not null,tweet text,time text,img text,sid text);";
		final String ddl2 = "create table tw_summary ("
				+ "name text not null,tweet text,time text,img text,sid text);";
		final String ddl3 = "create table tw_token ("
				+ "token text not null,tokensecret text not null);";
		final String ddl4 = "create table tw_sid ("
				+ "sid long not null);";
		final String ddl5 = "create table tw_sid_home ("
				+ "sid long not null);";
		// SQLiteOpenHelper runs onCreate in a transaction, so if one statement fails none of the
		// five tables is kept.
		db.execSQL(ddl1);
		db.execSQL(ddl2);
		db.execSQL(ddl3);
		db.execSQL(ddl4);
		db.execSQL(ddl5);
	}

	public void onClear(SQLiteDatabase db) {
		final String DROP_TABLE_NAME = "tw_summary";

		try {
			// Deletes every row but keeps the table; an SQLiteException, such as a missing table,
			// is swallowed and leaves nothing changed.
			db.execSQL("delete from " + DROP_TABLE_NAME + ";");
		} catch (SQLiteException e) {
		} // ERROR
	}
	
	public void onClearHome(SQLiteDatabase db) {
		final String DROP_TABLE_NAME = "home_tw_summary";

		try {
			db.execSQL("delete from " + DROP_TABLE_NAME + ";");
		} catch (SQLiteException e) {
		} // ERROR
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Inserts into tw_summary. String.valueOf turns a null time, image or sid into the text "null",
	 * not SQL NULL.
	 */
	public void onInsert(SQLiteDatabase db, String user, String tweet,
			Date time, URL img, String sid) {
		// データを追加
		userName = user;
		Tweet = tweet;
		Tw_time = time;
		Tw_img = img;
		this.sid = sid;
		final String TABLE_NAME = "tw_summary";

		// The ? placeholders bind the values, so quotes in tweet text need no escaping.
		db.execSQL("insert into " + TABLE_NAME
				+ "(name,tweet,time,img,sid) values (?,?,?,?,?);",
				new Object[] { userName, Tweet, String.valueOf(Tw_time),
						String.valueOf(Tw_img), String.valueOf(this.sid) });
	}
	
	/**
	 * Same as onInsert but writes home_tw_summary, the table ListLoaderHome reads.
	 */
	public void onInsertHome(SQLiteDatabase db, String user, String tweet,
			Date time, URL img, String sid) {
		// データを追加
		userName = user;
		Tweet = tweet;
		Tw_time = time;
		Tw_img = img;
		this.sid = sid;
		final String TABLE_NAME = "home_tw_summary";

		db.execSQL("insert into " + TABLE_NAME
				+ "(name,tweet,time,img,sid) values (?,?,?,?,?);",
				new Object[] { userName, Tweet, String.valueOf(Tw_time),
						String.valueOf(Tw_img), String.valueOf(this.sid) });
	}
}
