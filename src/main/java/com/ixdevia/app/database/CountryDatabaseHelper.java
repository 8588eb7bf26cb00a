package com.ixdevia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixdevia.app.entity.Country;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;

/**
 * Keeps a per-user SQLite copy of the country list plus one "updated" timestamp row. Call open()
 * before any other method and close() afterwards.
 */
public class CountryDatabaseHelper {

    private final Context context;

    private CountryDBHelper countryDBHelper;
    private SQLiteDatabase sqLiteDatabase;


    /**
     * Only open() synchronizes on this; the other methods take no lock.
     */
    public static final String LOCK = "CountryDatabaseHelper";

    private static final String DB_NAME = "countryDB";
    private static final int DB_VERSION = 1;

    private static final String TABLE_COUNTRY = "country";
    private static final String TABLE_UPDATED = "updated";

    /**
     * _id is the local row key and id holds the country's own id. Nothing makes id unique.
     */
    private static final String CREATE_CATEGORY_TABLE = "create table if not exists " + TABLE_COUNTRY + "(_id integer primary key autoincrement, id INTEGER, " +
            "name TEXT, flag TEXT);";

    private static final String CREATE_UPDATED_TABLE = "create table if not exists " + TABLE_UPDATED + "(_id integer primary key autoincrement, updated INTEGER);";


    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CATEGORY_ID = "id";
    public static final String COLUMN_CATEGORY_NAME = "name";
    public static final String COLUMN_CATEGORY_FLAG = "flag";

    public static final String COLUMN_UPDATED = "updated";

    public CountryDatabaseHelper(Context context) {
        this.context = context;
    }

    // Opens a per-user database and starts a transaction that close() ends.
    public void open() {
        synchronized(LOCK) {
            UserModel userModel = UserModel.getUserFromDatabase(context);
            // Each auth value gets its own file, so auth "abc" opens "countryDBabc".
            countryDBHelper = new CountryDBHelper(context, DB_NAME + userModel.getAuth(), null, DB_VERSION);
            sqLiteDatabase = countryDBHelper.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
        }
    }

    /**
     * Ending the transaction without setTransactionSuccessful() rolls back every write made since
     * open(), and only updateCategories() marks it successful. Setting the field to null makes a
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
            db.execSQL(CREATE_CATEGORY_TABLE);
            db.execSQL(CREATE_UPDATED_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Replaces the stored list and timestamp with categoryModels and Country.getUpdated(). The
     * writes become permanent only when close() ends the transaction. Does nothing when not
     * opened.
     */
    public void updateCategories(ArrayList<Country> categoryModels) {
        if (sqLiteDatabase != null) {
            Cursor c = sqLiteDatabase.query(TABLE_COUNTRY, null, null, null, null, null, null);
            // An empty table means a first fill. Every country is inserted, including any with id
            // -1, and a new timestamp row is added.
            if (c.moveToFirst() != true) {
                for (Country categoryModel : categoryModels) {
                    ContentValues cv = new ContentValues();
                        cv.put(COLUMN_CATEGORY_ID, categoryModel.getId());
                        // A null name or flag is left out, so that column stays NULL.
                        if (categoryModel.getName() != null) {
                            cv.put(COLUMN_CATEGORY_NAME, categoryModel.getName());
                        }
                        if (categoryModel.getFlag() != null) {
                            cv.put(COLUMN_CATEGORY_FLAG, categoryModel.getFlag());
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

                // Only the first timestamp row is updated. If the table has no row, this branch
                // stores no new timestamp.
                Cursor columnUpdated = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
                if (columnUpdated.moveToFirst() == true) {
                    int columnId = columnUpdated.getColumnIndex(COLUMN_ID);
                    long loginId = columnUpdated.getLong(columnId);
                    sqLiteDatabase.update(TABLE_UPDATED, cvUpdated, COLUMN_ID + " = ?", new String[]{String.valueOf(loginId)});
                }
                columnUpdated.close();

                // Existing rows are wiped and rewritten, and countries with id -1 are skipped
                // here.
                sqLiteDatabase.delete(TABLE_COUNTRY, null, null);
                for (Country countryModel : categoryModels) {
                    ContentValues cv = new ContentValues();
                    if (countryModel.getId() != -1) {
                            cv.put(COLUMN_CATEGORY_ID, countryModel.getId());
                            if (countryModel.getName() != null) {
                                cv.put(COLUMN_CATEGORY_NAME, countryModel.getName());
                            }
                            if (countryModel.getFlag() != null) {
                                cv.put(COLUMN_CATEGORY_FLAG, countryModel.getFlag());
                            }
                            sqLiteDatabase.insert(TABLE_COUNTRY, null, cv);
                    }
                }
            }
            c.close();
            sqLiteDatabase.setTransactionSuccessful();
        }
    }

    /**
     * Returns null when not opened, and an empty list when no countries are stored.
     */
    public ArrayList<Country> getAllCategory() {
        if (sqLiteDatabase != null) {
            // The create statements use "if not exists", so they leave existing tables and data
            // untouched.
            sqLiteDatabase.execSQL(CREATE_CATEGORY_TABLE);
            sqLiteDatabase.execSQL(CREATE_UPDATED_TABLE);
            Cursor c = sqLiteDatabase.query(TABLE_COUNTRY, null, null, null, null, null, null);
            ArrayList<Country> categories = new ArrayList<>(c.getCount());
            if (c.moveToFirst()) {
                do {
                    Country categoryModel = new Country();
                    int id = c.getColumnIndex(COLUMN_ID);
                    int categoryId = c.getColumnIndex(COLUMN_CATEGORY_ID);
                    int categoryName = c.getColumnIndex(COLUMN_CATEGORY_NAME);
                    int categoryFlag = c.getColumnIndex(COLUMN_CATEGORY_FLAG);

                    int categoryIdValue = c.getInt(categoryId);
                    categoryModel.setId(categoryIdValue);
                    String categoryNameValue = c.getString(categoryName);
                    if (categoryNameValue != null) {
                        categoryModel.setName(categoryNameValue);
                    }
                    String categoryFlagValue = c.getString(categoryFlag);
                    if (categoryFlagValue != null) {
                        categoryModel.setFlag(categoryFlagValue);
                    }
                    categories.add(categoryModel);
                } while (c.moveToNext());
                // The timestamp is read only when at least one country row exists.
                Cursor cursorUpdated = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
                if (cursorUpdated.moveToFirst()) {
                    int updatedIndex = cursorUpdated.getColumnIndex(COLUMN_UPDATED);
                    long updated = cursorUpdated.getLong(updatedIndex);
                    // getLong gives 0 for a NULL column, so a missing or zero timestamp leaves
                    // Country's current value unchanged.
                    if (updated > 0) {
                        Country.setUpdated(updated);
                    }
                }
                cursorUpdated.close();
            }
            c.close();
            return categories;
        }
        return null;
    }

    /**
     * Needs open() first. Returns 0 when no timestamp row exists.
     */
    public long getUpdated() {
        long returnValue = 0;
        Cursor uCursor = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
        if (uCursor.moveToFirst()) {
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
