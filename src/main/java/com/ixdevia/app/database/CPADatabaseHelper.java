/*
 * Caches a list of CPObject offers in a per-user SQLite table: updateCPAList replaces the table
 * contents and getCPAList rebuilds objects from the rows. open() chooses the database by the
 * user's auth value and begins a transaction, the data methods act only while that connection
 * exists, and close() ends the transaction. Changes are committed only when updateCPAList has
 * marked the transaction successful before close(). The public column constants must match
 * CREATE_CPA_TABLE, which both onCreate and getCPAList run.
 */
package com.ixdevia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;

public class CPADatabaseHelper {

    private static final String DB_NAME = "cpaDB"; //имя БД
    private static final int DB_VERSION = 1; //версия БД

    private static final String TABLE_CPA = "cpa";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CPA_ID = "id";
    public static final String COLUMN_CPA_TITLE = "title";
    public static final String COLUMN_CPA_DESCR = "descr";
    public static final String COLUMN_CPA_IMAGE = "image";
    public static final String COLUMN_CPA_REQDAYS = "reqdays";
    public static final String COLUMN_CPA_REWARD = "reward";
    public static final String COLUMN_CPA_CATEGORY_ID = "category_id";


    /**
     * _id is the local row key, while id stores the object's own id; the schema does not stop two
     * rows from sharing the same id.
     */
    private static final String CREATE_CPA_TABLE =
            "create table if not exists " + TABLE_CPA + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_CPA_ID + " INTEGER, " +
                    COLUMN_CPA_TITLE + " TEXT, " +
                    COLUMN_CPA_DESCR + " TEXT, " +
                    COLUMN_CPA_IMAGE + " TEXT, " +
                    COLUMN_CPA_REQDAYS + " INTEGER, " +
                    COLUMN_CPA_REWARD + " TEXT, " +
                    COLUMN_CPA_CATEGORY_ID + " INTEGER " +
                    ");";

    /**
     * Monitor for open(); as an interned string constant, it is shared with any code that
     * synchronizes on the same text.
     */
    public static final String LOCK = "CPADatabaseHelper";

    private final Context context;
    private SQLiteDatabase sqLiteDatabase;
    private CpaDBHelper cpaDbHelper;

    public CPADatabaseHelper(Context context) {
        this.context = context;
    }


    private class CpaDBHelper extends SQLiteOpenHelper {

        public CpaDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(CREATE_CPA_TABLE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

    // открыть подключение
    public void open() {

        // Only open() holds this lock; close() and the data methods run without it.
        synchronized (LOCK) {

            UserModel userModel = UserModel.getUserFromDatabase(context);

            // The auth value selects the file, e.g. auth "7" opens "cpaDB7", so users do not share
            // rows.
            String dbName = DB_NAME + userModel.getAuth();
            cpaDbHelper = new CpaDBHelper(context, dbName, null, DB_VERSION);
            sqLiteDatabase = cpaDbHelper.getWritableDatabase();
            // Left open until close(), so all writes in between are committed or discarded
            // together.
            sqLiteDatabase.beginTransaction();

        }
    }

    // закрыть подключение

    public void close() {
        if (sqLiteDatabase != null) {
            // Commits when updateCPAList has called setTransactionSuccessful, otherwise discards
            // every change made since open().
            sqLiteDatabase.endTransaction();
            cpaDbHelper.close();
            sqLiteDatabase = null;
        }
    }


    // обновление списка CPA
    public void updateCPAList(ArrayList<CPObject> cpaModels) {
        if (sqLiteDatabase == null)
            return;

        Cursor c = sqLiteDatabase.query(TABLE_CPA, null, null, null, null, null, null);

        // Chooses the branch by whether the table already has rows; the filled case deletes
        // everything before inserting.
        if (! c.moveToFirst()) {

            for (CPObject cpaMode : cpaModels) {

                ContentValues cv = new ContentValues();

                // On an empty table, items with id 0 are skipped: ids [5, 0, 7] produce rows for 5
                // and 7 only.
                if (cpaMode.getId() == 0)
                    continue;

                cv.put(COLUMN_CPA_ID, cpaMode.getId());
                // Null strings are left out, so the column stays NULL and getCPAList leaves that
                // field unset on the rebuilt object.
                if (cpaMode.getTitle() != null)
                    cv.put(COLUMN_CPA_TITLE, cpaMode.getTitle());
                if (cpaMode.getImage() != null)
                    cv.put(COLUMN_CPA_IMAGE, cpaMode.getImage());
                if (cpaMode.getDescr() != null)
                    cv.put(COLUMN_CPA_DESCR, cpaMode.getDescr());
                cv.put(COLUMN_CPA_CATEGORY_ID, cpaMode.getCategory_id());
                cv.put(COLUMN_CPA_REQDAYS, cpaMode.getReqdays());
                cv.put(COLUMN_CPA_REWARD, cpaMode.getReward());

                sqLiteDatabase.insert(TABLE_CPA, null, cv);

            }
        }
        else {

            // Deleting inside the open transaction means a rollback at close() brings the old rows
            // back.
            sqLiteDatabase.delete(TABLE_CPA, null, null);

            for (CPObject cpaMode : cpaModels) {

                ContentValues cv = new ContentValues();

                // Here only id -1 is skipped, so ids [5, 0, 7] produce all three rows.
                if (cpaMode.getId() == -1)
                    continue;

                cv.put(COLUMN_CPA_ID, cpaMode.getId());
                if (cpaMode.getTitle() != null)
                    cv.put(COLUMN_CPA_TITLE, cpaMode.getTitle());
                if (cpaMode.getImage() != null)
                    cv.put(COLUMN_CPA_IMAGE, cpaMode.getImage());
                if (cpaMode.getDescr() != null)
                    cv.put(COLUMN_CPA_DESCR, cpaMode.getDescr());
                cv.put(COLUMN_CPA_CATEGORY_ID, cpaMode.getCategory_id());
                cv.put(COLUMN_CPA_REQDAYS, cpaMode.getReqdays());
                cv.put(COLUMN_CPA_REWARD, cpaMode.getReward());

                sqLiteDatabase.insert(TABLE_CPA, null, cv);

            }
        }

        c.close();
        // Only marks the transaction for commit; the data is written when close() ends it.
        sqLiteDatabase.setTransactionSuccessful();
    }

    // получение всего списка CPA
    public ArrayList<CPObject> getCPAList() {
        // Returns null without an open connection, and an empty list when the table has no rows.
        if (sqLiteDatabase == null)
            return null;

        // создаём, если забыли
        sqLiteDatabase.execSQL(CREATE_CPA_TABLE);

        Cursor c = sqLiteDatabase.query(TABLE_CPA, null, null, null, null, null, null);
        ArrayList<CPObject> cpaModels = new ArrayList<>(c.getCount());

        if (c.moveToFirst()) {
            CPObject cpaModel;
            do {

                cpaModel = new CPObject();

                int idColIndex = c.getColumnIndex(COLUMN_ID);
                int cpaIdColIndex = c.getColumnIndex(COLUMN_CPA_ID);
                int cpaTitleColIndex = c.getColumnIndex(COLUMN_CPA_TITLE);
                int cpaImageColIndex = c.getColumnIndex(COLUMN_CPA_IMAGE);
                int cpaDescrColIndex = c.getColumnIndex(COLUMN_CPA_DESCR);
                int cpaCategoryIdColIndex = c.getColumnIndex(COLUMN_CPA_CATEGORY_ID);
                int cpaReqDaysColIndex = c.getColumnIndex(COLUMN_CPA_REQDAYS);
                int cpaRewardColIndex = c.getColumnIndex(COLUMN_CPA_REWARD);

                int code = c.getInt(cpaIdColIndex);

                // A stored id of 0 leaves the object's id at whatever CPObject sets by default.
                if (code != 0)
                    cpaModel.setId(code);

                String title = c.getString(cpaTitleColIndex);

                if (title != null)
                    cpaModel.setTitle(title);

                String descr = c.getString(cpaDescrColIndex);
                if (descr != null)
                    cpaModel.setDescr(descr);

                String image = c.getString(cpaImageColIndex);
                if (image != null)
                    cpaModel.setImage(image);

                // These three fields are copied without the null checks used for the text fields
                // above.
                cpaModel.setCategory_id(c.getInt(cpaCategoryIdColIndex));
                cpaModel.setReqdays(c.getInt(cpaReqDaysColIndex));
                cpaModel.setReward(c.getString(cpaRewardColIndex));

                cpaModels.add(cpaModel);


            } while (c.moveToNext());
        }

        c.close();

        return cpaModels;
    }

}
