/*
 * Keeps a list of countries and one "updated" timestamp in a SQLite file whose name joins DB_NAME
 * with the current user's auth value, so each auth value gets its own file. open() must run first:
 * it builds the helper, opens a writable database and begins a transaction, and the other methods
 * use the sqLiteDatabase field it sets. updateCountries writes the list and marks the transaction
 * successful, and close() then commits or rolls back. getAllCountries turns rows back into Country
 * objects and copies the stored timestamp into Country's static value. getUpdated returns the raw
 * stored timestamp.
 */
package com.ixdevia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixdevia.app.entity.Country;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;

public class CountryDatabaseHelper {

    private final Context context;

    private CountryDBHelper countryDBHelper;
    private SQLiteDatabase sqLiteDatabase;


    /**
     * open() synchronizes on this constant. Because Java interns string literals, any code that
     * locks on the same literal text shares this monitor.
     */
    public static final String LOCK = "CountryDatabaseHelper";

    private static final String DB_NAME = "countryDB";
    /**
     * SQLiteOpenHelper calls onUpgrade when this number is raised. That method is empty, so tables
     * already on disk would keep their old layout.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_COUNTRY = "country";
    private static final String TABLE_UPDATED = "updated";

    /**
     * _id is the local autoincrement key. The id column holds the value from Country.getId(), so
     * two rows can carry the same country id.
     */
    private static final String CREATE_COUNTRY_TABLE = "create table if not exists " + TABLE_COUNTRY + "(_id integer primary key autoincrement, id INTEGER, " +
            "name TEXT, flag TEXT);";

    /**
     * Meant to hold one row: updateCountries inserts a row only when the country table is empty,
     * and otherwise rewrites the first row it finds.
     */
    private static final String CREATE_UPDATED_TABLE = "create table if not exists " + TABLE_UPDATED + "(_id integer primary key autoincrement, updated INTEGER);";


    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_COUNTRY_ID = "id";
    public static final String COLUMN_COUNTRY_NAME = "name";
    public static final String COLUMN_COUNTRY_FLAG = "flag";

    public static final String COLUMN_UPDATED = "updated";

    public CountryDatabaseHelper(Context context) {
        this.context = context;
    }

    // Opens a per-user database and starts a transaction that close() ends.
    public void open() {
        synchronized(LOCK) {
            UserModel userModel = UserModel.getUserFromDatabase(context);
            // The auth value is appended straight to "countryDB", so a change of user opens a
            // different file rather than clearing this one.
            countryDBHelper = new CountryDBHelper(context, DB_NAME + userModel.getAuth(), null, DB_VERSION);
            sqLiteDatabase = countryDBHelper.getWritableDatabase();
            // Until close() ends this transaction, writes are seen by this connection but are not
            // yet committed to the file.
            sqLiteDatabase.beginTransaction();
        }
    }

    /**
     * Ending the transaction without setTransactionSuccessful() rolls back every write made since
     * open(), and only updateCountries() marks it successful. Setting the field to null makes a
     * second close() do nothing.
     */
    public void close() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.endTransaction();
            countryDBHelper.close();
            sqLiteDatabase = null;
        }
    }

    private class CountryDBHelper extends SQLiteOpenHelper {

        public CountryDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file is first created. getAllCountries re-runs the same
            // statements, which do nothing when the tables exist.
            db.execSQL(CREATE_COUNTRY_TABLE);
            db.execSQL(CREATE_UPDATED_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Replaces the stored list and timestamp with countries and Country.getUpdated(). The
     * writes become permanent only when close() ends the transaction. Does nothing when not
     * opened.
     */
    public void updateCountries(ArrayList<Country> countries) {
        if (sqLiteDatabase != null) {
            // An empty country table selects the first-load branch. For example, an empty table
            // and a list of 3 countries insert 3 rows plus one updated row.
            Cursor c = sqLiteDatabase.query(TABLE_COUNTRY, null, null, null, null, null, null);
            if (c.moveToFirst() != true) {
                for (Country country : countries) {
                    ContentValues cv = new ContentValues();
                        cv.put(COLUMN_COUNTRY_ID, country.getId());
                        // A null name or flag is left out of the values, so that column is stored
                        // as NULL.
                        if (country.getName() != null) {
                            cv.put(COLUMN_COUNTRY_NAME, country.getName());
                        }
                        if (country.getFlag() != null) {
                            cv.put(COLUMN_COUNTRY_FLAG, country.getFlag());
                        }
                        sqLiteDatabase.insert(TABLE_COUNTRY, null, cv);
                }

                long updated = Country.getUpdated();

                ContentValues cvUpdated = new ContentValues();
                cvUpdated.put(COLUMN_UPDATED, updated);
                sqLiteDatabase.insert(TABLE_UPDATED, null, cvUpdated);
            } else {
                long updated = Country.getUpdated();

                ContentValues cvUpdated = new ContentValues();
                cvUpdated.put(COLUMN_UPDATED, updated);

                // Only the first row returned is updated, matched by its _id. If the updated table
                // is empty, this branch writes no timestamp at all.
                Cursor columnUpdated = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
                if (columnUpdated.moveToFirst() == true) {
                    int columnId = columnUpdated.getColumnIndex(COLUMN_ID);
                    long rowId = columnUpdated.getLong(columnId);
                    sqLiteDatabase.update(TABLE_UPDATED, cvUpdated, COLUMN_ID + " = ?", new String[]{String.valueOf(rowId)});
                }
                columnUpdated.close();

                // The whole table is cleared before the new list is inserted. Countries with id -1
                // are skipped here, though the first-load branch does insert them.
                sqLiteDatabase.delete(TABLE_COUNTRY, null, null);
                for (Country country : countries) {
                    ContentValues cv = new ContentValues();
                    if (country.getId() != -1) {
                            cv.put(COLUMN_COUNTRY_ID, country.getId());
                            if (country.getName() != null) {
                                cv.put(COLUMN_COUNTRY_NAME, country.getName());
                            }
                            if (country.getFlag() != null) {
                                cv.put(COLUMN_COUNTRY_FLAG, country.getFlag());
                            }
                            sqLiteDatabase.insert(TABLE_COUNTRY, null, cv);
                    }
                }
            }
            c.close();
            sqLiteDatabase.setTransactionSuccessful();
        }
    }

    public ArrayList<Country> getAllCountries() {
        if (sqLiteDatabase != null) {
            // With "if not exists" these statements are no-ops on existing tables, and they make
            // the following query work even if the tables are missing.
            sqLiteDatabase.execSQL(CREATE_COUNTRY_TABLE);
            sqLiteDatabase.execSQL(CREATE_UPDATED_TABLE);
            Cursor c = sqLiteDatabase.query(TABLE_COUNTRY, null, null, null, null, null, null);
            ArrayList<Country> countries = new ArrayList<>(c.getCount());
            if (c.moveToFirst()) {
                do {
                    Country country = new Country();
                    int id = c.getColumnIndex(COLUMN_ID);
                    int countryId = c.getColumnIndex(COLUMN_COUNTRY_ID);
                    int countryName = c.getColumnIndex(COLUMN_COUNTRY_NAME);
                    int countryFlag = c.getColumnIndex(COLUMN_COUNTRY_FLAG);

                    int countryIdValue = c.getInt(countryId);
                    country.setId(countryIdValue);
                    String countryNameValue = c.getString(countryName);
                    if (countryNameValue != null) {
                        country.setName(countryNameValue);
                    }
                    String countryFlagValue = c.getString(countryFlag);
                    if (countryFlagValue != null) {
                        country.setFlag(countryFlagValue);
                    }
                    countries.add(country);
                } while (c.moveToNext());
                // The timestamp is read only when at least one country row exists. A stored value
                // of 0 or less leaves Country's static value unchanged.
                Cursor cursorUpdated = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
                if (cursorUpdated.moveToFirst()) {
                    int updatedIndex = cursorUpdated.getColumnIndex(COLUMN_UPDATED);
                    long updated = cursorUpdated.getLong(updatedIndex);
                    if (updated > 0) {
                        Country.setUpdated(updated);
                    }
                }
                cursorUpdated.close();
            }
            c.close();
            // An empty table gives an empty list. A helper that was never opened returns null
            // below.
            return countries;
        }
        return null;
    }

    /**
     * Returns the updated value from the first row, or 0 when the table is empty; for example, one
     * stored row of 1500 returns 1500.
     */
    public long getUpdated() {
        long returnValue = 0;
        Cursor uCursor = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
        if (uCursor.moveToFirst()) {
            // The finally block closes the cursor even if reading the column throws.
            try {
                int nu = uCursor.getColumnIndex(COLUMN_UPDATED);
                returnValue = uCursor.getLong(nu);
            } finally {
                uCursor.close();
            }
        } else {
            uCursor.close();
            returnValue = 0;
        }
        return returnValue;
    }
}
