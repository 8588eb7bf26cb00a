/*
 * Caches a list of error codes with descriptions, plus a single timestamp, in a SQLite database
 * whose file name ends with the current user's auth value, so each user gets a separate store.
 * open() must come first: it opens the database and begins a transaction that stays open across
 * later calls. Each write marks that transaction successful, and close() ends it, so writes commit
 * only when close() runs. Reads return null while nothing is open. Reading error rows copies the
 * stored timestamp into ErrorModel's static updated value, and writing takes the timestamp from
 * there.
 */
package com.ixdevia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;

public class ErrorDatabaseHelper {

	/**
	 * Monitor used by open(). Because it is a public string literal, it is the same interned
	 * object wherever that text is used, so other code can synchronize on it too.
	 */
	public static final String LOCK = "ErrorDatabaseHelper";

	private static final String TABLE_ERROR = "error";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_DESCRIPTION = "description";

	/**
	 * Holds the timestamp row, which is kept separate from the error rows.
	 */
	private static final String TABLE_UPDATED = "updated";
	public static final String COLUMN_UPDATED = "updated";

	private static final String CREATE_ERROR_TABLE =
		    "create table if not exists " + TABLE_ERROR + "("
		    + COLUMN_ID + " integer primary key autoincrement, "
		    + COLUMN_CODE + " INTEGER, "
		    + COLUMN_DESCRIPTION + " TEXT);";

	private static final String CREATE_UPDATED_TABLE =
		    "create table if not exists " + TABLE_UPDATED + "("
		    + COLUMN_ID + " integer primary key autoincrement, "
		    + COLUMN_UPDATED + " INTEGER);";

	private static final String DB_NAME = "errorDB";
	private static final int DB_VERSION = 1;

	private final Context context;
	private SQLiteDatabase sqLiteDatabase;

	/**
	 * Kept so close() can close the helper that opened sqLiteDatabase.
	 */
	private ErrorDBHelper errorDbHelper;

	public ErrorDatabaseHelper(Context _context) {
		context = _context;
	}

	public void open() {
		synchronized(LOCK) {
			UserModel userModel = UserModel.getUserFromDatabase(context);
			// The file name is DB_NAME followed by the auth value, e.g. auth "abc" gives
			// "errorDBabc". A null auth becomes the text "null" through string concatenation.
			errorDbHelper = new ErrorDBHelper(context, DB_NAME + userModel.getAuth(), null, DB_VERSION);
			sqLiteDatabase = errorDbHelper.getWritableDatabase();
			// This transaction is not ended here. It stays open until close(), and every write in
			// between joins it.
			sqLiteDatabase.beginTransaction();
		}
	}

	/**
	 * endTransaction commits only if setTransactionSuccessful ran since open(); otherwise the work
	 * rolls back. Nulling the field makes later calls no-ops or return null.
	 */
	public void close() {
		if (sqLiteDatabase != null) {
			sqLiteDatabase.endTransaction();
			errorDbHelper.close();
			sqLiteDatabase = null;
		}
	}

	/**
	 * Either branch leaves the error table holding exactly the given list, skipping entries with
	 * code 0 and leaving a null description as NULL. The branches differ only in how the timestamp
	 * row is written.
	 */
	public void updateErrors(ArrayList<ErrorModel> errors) {
		if (sqLiteDatabase != null) {
			Cursor c = sqLiteDatabase.query(TABLE_ERROR, null, null, null, null, null, null);
			// An empty error table is treated as the first fill, so a new timestamp row is
			// inserted instead of updated.
			if (!c.moveToFirst()) {
				for (ErrorModel error : errors) {
					ContentValues cv = new ContentValues();
					if (error.getCode() != 0) {
						cv.put(COLUMN_CODE, error.getCode());
						if (error.getDescription() != null) {
							cv.put(COLUMN_DESCRIPTION, error.getDescription());
						}
						sqLiteDatabase.insert(TABLE_ERROR, null, cv);
					}
				}
				// Insert updated
				// The timestamp comes from the static ErrorModel state, not from any entry in the
				// list.
				long upd = ErrorModel.getUpdated();
				ContentValues cv = new ContentValues();
				cv.put(COLUMN_UPDATED, upd);
				sqLiteDatabase.insert(TABLE_UPDATED, null, cv);

			} else {
				long upd = ErrorModel.getUpdated();
				ContentValues cv = new ContentValues();
				cv.put(COLUMN_UPDATED, upd);
				Cursor cursorUpdated = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
				// If the timestamp table has no row, this branch writes no timestamp at all.
				if (cursorUpdated.moveToFirst()) {
					int idColIndex = cursorUpdated.getColumnIndex(COLUMN_ID);
					sqLiteDatabase.update(TABLE_UPDATED, cv, COLUMN_ID + " = ?", new String[] { String.valueOf(cursorUpdated.getLong(idColIndex)) });
				}
				cursorUpdated.close();
				// Every old row is deleted before reinserting, so the new list replaces the cached
				// one instead of appending to it.
				sqLiteDatabase.delete(TABLE_ERROR, null, null);
				for (ErrorModel error : errors) {
					cv = new ContentValues();
					if (error.getCode() != 0) {
						cv.put(COLUMN_CODE, error.getCode());
						if (error.getDescription() != null) {
							cv.put(COLUMN_DESCRIPTION, error.getDescription());
						}
						sqLiteDatabase.insert(TABLE_ERROR, null, cv);
					}
				}
			}
			c.close();
			// Only marks the transaction; the commit itself happens in close().
			sqLiteDatabase.setTransactionSuccessful();
		}
	}

	/**
	 * Returns the rows whose code appears in errorCode, in table order. It creates both tables if
	 * they are missing, so it works on a database made without onCreate.
	 */
	public ArrayList<ErrorModel> getErrors(int[] errorCode) {
		if (sqLiteDatabase == null) {
			return null;
		}
		sqLiteDatabase.execSQL(CREATE_ERROR_TABLE);
		sqLiteDatabase.execSQL(CREATE_UPDATED_TABLE);

		// Builds the SQL IN list from the ints, e.g. {404, 500} gives "(404,500)".
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("(");
		for (int i = 0; i < errorCode.length; i++) {
			stringBuilder.append(errorCode[i]);
			if (i != errorCode.length -1) {
				stringBuilder.append(",");
			}
		}
		stringBuilder.append(")");
		ArrayList<ErrorModel> errorModels = new ArrayList<>(errorCode.length);
		String rawSql = "SELECT * FROM " + TABLE_ERROR +" WHERE " + COLUMN_CODE + " IN " + stringBuilder.toString();
		Cursor c = sqLiteDatabase.rawQuery(rawSql, null);
		if (c.moveToFirst()) {
			do {
				ErrorModel errorModel = new ErrorModel();
				int idColIndex = c.getColumnIndex(COLUMN_ID);
				int codeColIndex = c.getColumnIndex(COLUMN_CODE);
				int descriptionColIndex = c.getColumnIndex(COLUMN_DESCRIPTION);
				int code = c.getInt(codeColIndex);
				// A stored code of 0 leaves the model's code at its default.
				if (code != 0) {
					errorModel.setCode(code);
				}
				String description = c.getString(descriptionColIndex);
				if (description != null) {
					errorModel.setDescription(description);
				}
				errorModels.add(errorModel);
			} while (c.moveToNext());
			// The timestamp is read only when at least one row matched. A value of 0 or below
			// leaves ErrorModel's static value unchanged.
			Cursor cUpd = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
			if (cUpd.moveToFirst()) {
				int updatedColIndex = cUpd.getColumnIndex(COLUMN_UPDATED);
				long updated = cUpd.getLong(updatedColIndex);
				if (updated > 0) {
					ErrorModel.setUpdated(updated);
				}
			}
			cUpd.close();
		}
		c.close();
		return errorModels;
	}

	/**
	 * Same row mapping and timestamp copy as getErrors, but with no filter and no table creation.
	 * The list is presized to the cursor's row count.
	 */
	public ArrayList<ErrorModel> getAllErrors() {
		if (sqLiteDatabase == null) {
			return null;
		}
		Cursor c = sqLiteDatabase.query(TABLE_ERROR, null, null, null, null, null, null);
		ArrayList<ErrorModel> errorModels = new ArrayList<>(c.getCount());
		if (c.moveToFirst()) {
			do {
				ErrorModel errorModel = new ErrorModel();
				int idColIndex = c.getColumnIndex(COLUMN_ID);
				int codeColIndex = c.getColumnIndex(COLUMN_CODE);
				int descriptionColIndex = c.getColumnIndex(COLUMN_DESCRIPTION);
				int code = c.getInt(codeColIndex);
				if (code != 0) {
					errorModel.setCode(code);
				}
				String description = c.getString(descriptionColIndex);
				if (description != null) {
					errorModel.setDescription(description);
				}
				errorModels.add(errorModel);
			} while (c.moveToNext());
			Cursor cUpd = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
			if (cUpd.moveToFirst()) {
				int updatedColIndex = cUpd.getColumnIndex(COLUMN_UPDATED);
				long updated = cUpd.getLong(updatedColIndex);
				if (updated > 0) {
					ErrorModel.setUpdated(updated);
				}
			}
			cUpd.close();
		}
		c.close();
		return errorModels;
	}

	/**
	 * Returns the first timestamp row's value, or 0 when there is none. open() must have been
	 * called first.
	 */
	public long getUpdated() {
		Cursor cUpd = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
		if (cUpd.moveToFirst()) {
			// finally closes the cursor on the return path; the close after the if covers the
			// empty-table path.
			try {
				int updatedColIndex = cUpd.getColumnIndex(COLUMN_UPDATED);
				return cUpd.getLong(updatedColIndex);
			} finally {
				cUpd.close();
			}
		}
		cUpd.close();
		return 0L;
	}

	/**
	 * Creates both tables on first open. onUpgrade is empty, so changing DB_VERSION leaves the
	 * existing schema as it is.
	 */
	private class ErrorDBHelper extends SQLiteOpenHelper {

		public ErrorDBHelper(Context _context, String _name, SQLiteDatabase.CursorFactory _factory, int _version) {
			super(_context, _name, _factory, _version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_ERROR_TABLE);
			db.execSQL(CREATE_UPDATED_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
