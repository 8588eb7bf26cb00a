/*
 * Keeps a per-user list of bundle names in one SQLite table. updateBundles replaces the whole list
 * and getAllBundles reads it back. Callers must call open() first, which picks the database file
 * from the current user's auth value and starts a transaction, and close() last, which ends that
 * transaction and releases the connection. Writes are committed only if updateBundles ran before
 * close(), because it alone marks the transaction successful.
 */
package com.ixdevia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;

public class BanDatabaseHelper {

    private static final String DB_NAME = "bundleDB"; //имя БД
    private static final int DB_VERSION = 1; //версия БД

    private static final String TABLE_BUNDLE = "bundle";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BUNDLE_NAME = "name";


    private static final String CREATE_BUNDLE_TABLE =
            "create table if not exists " + TABLE_BUNDLE + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_BUNDLE_NAME + " TEXT " +
                    ");";

    /**
     * Monitor used by open(); as an interned string constant, it is shared with any other code
     * that synchronizes on the same text.
     */
    public static final String LOCK = "BanDatabaseHelper";

    private final Context context;
    /**
     * Non-null only between open() and close(); the data methods check it to tell whether a
     * connection exists.
     */
    private SQLiteDatabase sqLiteDatabase;
    private BundleDBHelper bundleDbHelper;

    public BanDatabaseHelper(Context context) {
        this.context = context;
    }


    private class BundleDBHelper extends SQLiteOpenHelper {

        public BundleDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(CREATE_BUNDLE_TABLE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

    // открыть подключение
    public void open() {
        synchronized (LOCK) {

            UserModel userModel = UserModel.getUserFromDatabase(context);

            // Appending the auth value gives each user a separate database file, e.g. auth "42"
            // opens "bundleDB42".
            String dbName = DB_NAME + userModel.getAuth();
            bundleDbHelper = new BundleDBHelper(context, dbName, null, DB_VERSION);
            sqLiteDatabase = bundleDbHelper.getWritableDatabase();
            // The transaction stays open until close(), so every write made in between is
            // committed or rolled back together.
            sqLiteDatabase.beginTransaction();

        }
    }

    // закрыть подключение

    public void close() {
        if (sqLiteDatabase != null) {
            // Commits if updateBundles has called setTransactionSuccessful, otherwise rolls back
            // everything done since open().
            sqLiteDatabase.endTransaction();
            bundleDbHelper.close();
            sqLiteDatabase = null;
        }
    }


    // обновление бандлов
    public void updateBundles(ArrayList<String> bundleModels) {
        if (sqLiteDatabase == null)
            return;

        Cursor c = sqLiteDatabase.query(TABLE_BUNDLE, null, null, null, null, null, null);

        // An empty cursor means no rows yet, so inserts go straight in; otherwise the old rows are
        // deleted first, so after either branch the table holds rows from the given list only.
        if (! c.moveToFirst()) {

            for (String bundle : bundleModels) {

                ContentValues cv = new ContentValues();

                if (bundle != null)
                    cv.put(COLUMN_BUNDLE_NAME, bundle);

                sqLiteDatabase.insert(TABLE_BUNDLE, null, cv);

            }
        }
        else {

            sqLiteDatabase.delete(TABLE_BUNDLE, null, null);

            for (String bundle : bundleModels) {

                ContentValues cv = new ContentValues();
                if (bundle != null)
                    cv.put(COLUMN_BUNDLE_NAME, bundle);

                sqLiteDatabase.insert(TABLE_BUNDLE, null, cv);

            }
        }

        c.close();
        sqLiteDatabase.setTransactionSuccessful();
    }

    /**
     * Returns null when no connection is open, otherwise the non-null names in cursor order.
     * Reading does not mark the transaction successful, so nothing done here is committed at
     * close().
     */
    public ArrayList<String> getAllBundles() {
        if (sqLiteDatabase == null)
            return null;

        // создаём, если забыли
        sqLiteDatabase.execSQL(CREATE_BUNDLE_TABLE);

        Cursor c = sqLiteDatabase.query(TABLE_BUNDLE, null, null, null, null, null, null);
        ArrayList<String> bundles = new ArrayList<>(c.getCount());

        if (c.moveToFirst()) {
            do {

                int idColIndex = c.getColumnIndex(COLUMN_ID);
                int nameColIndex = c.getColumnIndex(COLUMN_BUNDLE_NAME);

                String name = c.getString(nameColIndex);

                if (name != null)
                    bundles.add(name);


            } while (c.moveToNext());
        }

        c.close();

        return bundles;
    }

}
