/*
 * Keeps discoveries in a single SQLite table, which the helper creates the first time the database
 * is opened. Call open before any insert, delete or query, and close afterwards. open builds a new
 * helper every time and keeps the writable database it returns. Both queries return all six
 * COLUMNS in that order and have no ORDER BY. Each Cursor belongs to the caller, who must close
 * it.
 */
package com.talrelio.iwowmicroscopio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of the discoveries. Cursors come with the columns in the order the loader reads
 * them: id, title, description, image path, date in milliseconds, category.
 */
public class DiscoveriesDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_DATE = "date";
	public static final String KEY_CATEGORY = "category";

	private static final String DATABASE_NAME = "discoveries.db";
	private static final String DATABASE_TABLE = "discoveries";
	private static final int DATABASE_VERSION = 1;

	/**
	 * The row id increments by itself, the date is stored as an INTEGER of milliseconds, and the
	 * category is plain text such as the names the tests store.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + " ("
			+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TITLE + " TEXT, "
			+ KEY_DESCRIPTION + " TEXT, " + KEY_IMAGE + " TEXT, " + KEY_DATE + " INTEGER, "
			+ KEY_CATEGORY + " TEXT);";

	private static final String[] COLUMNS = { KEY_ROWID, KEY_TITLE, KEY_DESCRIPTION, KEY_IMAGE,
			KEY_DATE, KEY_CATEGORY };

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public DiscoveriesDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	public DiscoveriesDbAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		// On the first use, getWritableDatabase creates the database file and runs onCreate, which
		// builds the table.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper also closes mDb, so open must run again before any further call on
		// this adapter.
		mDbHelper.close();
	}

	public long insertDiscovery(String title, String description, String imagePath,
			String category, long date) {
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		values.put(KEY_DESCRIPTION, description);
		values.put(KEY_IMAGE, imagePath);
		values.put(KEY_CATEGORY, category);
		values.put(KEY_DATE, date);
		// SQLiteDatabase.insert returns the new row id, or -1 if the row could not be stored.
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	public boolean deleteDiscovery(int id) {
		// The id is passed as a bound argument. The result is true only if at least one row was
		// removed, so an unknown id gives false.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + " = ?",
				new String[] { String.valueOf(id) }) > 0;
	}

	public Cursor getAllDiscoveries() {
		return mDb.query(DATABASE_TABLE, COLUMNS, null, null, null, null, null);
	}

	public Cursor getDiscoveriesByCategory(String category) {
		// Rows match only when the category text is exactly equal to the given value.
		return mDb.query(DATABASE_TABLE, COLUMNS, KEY_CATEGORY + " = ?",
				new String[] { category }, null, null, null);
	}
}
