/*
 * Keeps one row of counters (messages, money, rating) in a single-table SQLite database and
 * returns it as a CountsModel. It follows the same lifecycle as the other helpers: open() begins a
 * transaction, update() and dropTable() mark it successful, and close() ends it, which commits.
 * update() inserts when the table is empty and otherwise overwrites the first row, so in normal
 * use the table holds one row.
 */
package com.ixdevia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixdevia.app.entity.CountsModel;

public class GetCountsDBHelper {

	public static final String LOCK = "GetCountsDBHelper";
	public static final String TAG = "GetCountsDBHelper";

	private static final String DB_TABLE = "counts";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MESSAGES = "messages";
	public static final String COLUMN_MONEY = "money";
	public static final String COLUMN_RATING = "rating";

	private static final String DB_CREATE =
		    "create table if not exists " + DB_TABLE + "("
		    + COLUMN_ID + " integer primary key autoincrement, "
		    + COLUMN_MESSAGES + " INTEGER, "
		    + COLUMN_MONEY + " REAL, "
		    + COLUMN_RATING + " INTEGER"
		    + ");";

	private static final String DB_NAME = "countsDB";
	private static final int DB_VERSION = 1;

	private final Context context;
	private SQLiteDatabase sqLiteDatabase;

	/**
	 * Kept so close() can close the helper that opened sqLiteDatabase.
	 */
	private CountsDBHelper countsDbHelper;

	public GetCountsDBHelper(Context _context) {
		context = _context;
	}

	public void open() {
		// Only the opening is synchronized; later calls on this instance are not guarded by LOCK.
		synchronized(LOCK) {
			countsDbHelper = new CountsDBHelper(context, DB_NAME, null, DB_VERSION);
			sqLiteDatabase = countsDbHelper.getWritableDatabase();
			sqLiteDatabase.beginTransaction();
		}
	}

	/**
	 * Commits only if update() or dropTable() marked the transaction since open(). Nulling the
	 * field makes later calls no-ops or return null.
	 */
	public void close() {
		if (sqLiteDatabase != null) {
			sqLiteDatabase.endTransaction();
			countsDbHelper.close();
			sqLiteDatabase = null;
		}
	}

	/**
	 * Insert-or-overwrite: with no row it inserts, otherwise it rewrites the first row in place
	 * with all three values.
	 */
	public void update(CountsModel countsModel) {
		if (sqLiteDatabase != null) {
			Cursor c = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
			ContentValues cv = getContentValues(countsModel);
			if (!c.moveToFirst()) {
				sqLiteDatabase.insert(DB_TABLE, null, cv);		
			} else {
				c.moveToFirst();
				updateData(cv);		
			}
			c.close();
			sqLiteDatabase.setTransactionSuccessful();
		}
	}

	/**
	 * getContentValues always supplies three entries, so the early return never triggers from
	 * update(). The row changed is the first one the unordered query returns.
	 */
	private void updateData(ContentValues cv) {
		if (cv.size() <= 0) {
			return;
		}
		Cursor cursor = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			int idColIndex = cursor.getColumnIndex(COLUMN_ID);
			long id = cursor.getLong(idColIndex);
			sqLiteDatabase.update(DB_TABLE, cv, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
		}
		cursor.close();
	}

	private ContentValues getContentValues(CountsModel counts) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_MESSAGES, counts.getMessages());
		cv.put(COLUMN_MONEY, counts.getMoney());
		cv.put(COLUMN_RATING, counts.getRating());
		return cv;
	}

	/**
	 * Creates the table if missing. With no row it returns a CountsModel whose fields keep their
	 * defaults, never null, while the database is open.
	 */
	public CountsModel getCounts() {
		if (sqLiteDatabase == null) {
			return null;
		}
		sqLiteDatabase.execSQL(DB_CREATE);
		CountsModel countsModel = new CountsModel();
		Cursor c = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
		if (c.moveToFirst()) {
			int idColIndex = c.getColumnIndex(COLUMN_ID);
			int messagesColIndex = c.getColumnIndex(COLUMN_MESSAGES);
			int moneyColIndex = c.getColumnIndex(COLUMN_MONEY);
			int ratingColIndex = c.getColumnIndex(COLUMN_RATING);
			
			int messages = c.getInt(messagesColIndex);
			countsModel.setMessages(messages);

			// money is stored as REAL but read back as a float.
			float money = c.getFloat(moneyColIndex);
			countsModel.setMoney(money);		

			int rating = c.getInt(ratingColIndex);
			countsModel.setRating(rating);	
		}
		c.close();
		return countsModel;
	}

	/**
	 * Deletes every row but keeps the table. The deletion commits at close().
	 */
	public void dropTable() {
		if (sqLiteDatabase != null) {
			sqLiteDatabase.delete(DB_TABLE, null, null);
			sqLiteDatabase.setTransactionSuccessful();
		}
	}

	/**
	 * Creates the counts table on first open. onUpgrade is empty, so a version change alters
	 * nothing.
	 */
	private class CountsDBHelper extends SQLiteOpenHelper {

		public CountsDBHelper(Context _context, String _name, SQLiteDatabase.CursorFactory _factory, int _version) {
			super(_context, _name, _factory, _version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
