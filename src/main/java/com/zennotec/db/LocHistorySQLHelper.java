/*
 * Creates and versions the loc.db SQLite file. It holds one loc_history table with an
 * autoincrement myid key, name and address as NTEXT, id as TEXT, and latitude and longitude as
 * DOUBLE. Callers build their queries from the public column constants.
 */
package com.zennotec.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocHistorySQLHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "LocHistoryDB";// used for logging database version problems
	
	private static final String DATABASE_NAME = "loc.db";
	private static final int DATABASE_VERSION = 2;
	
	public static final String TABLE_NAME = "loc_history";

	// Table Columns names
	public static final String MYID = "myid";
	public static final String VID = "id";
	public static final String VADDR = "address";
	public static final String VNAME = "name";
	public static final String LAT = "latitude";
	public static final String LONGIT = "longitude";

	/**
	 * id is a TEXT column, so this sorts as text: "9" comes before "10".
	 */
	public static final String DEFAULT_SORT_ORDER = "id DESC";
	
	public LocHistorySQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE loc_history (" + MYID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + VNAME + " NTEXT,"
				+ VADDR + " NTEXT," + VID + " TEXT," + LAT + " DOUBLE," + LONGIT + " DOUBLE);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// An upgrade discards all stored history and rebuilds an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
