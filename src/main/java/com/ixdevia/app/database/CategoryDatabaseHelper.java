/*
 * Caches categories and a last-updated timestamp in a per-user SQLite database with two tables.
 * updateCategories replaces the category rows and stores the timestamp held in CategoryModel's
 * static state. getAllCategory rebuilds CategoryModel objects and, when rows exist, writes the
 * stored timestamp back into that static state; getUpdated reads the stored value directly. open()
 * picks the database by the user's auth value and begins a transaction, and close() ends it, so
 * every data call belongs between the two; writes are committed only when updateCategories has
 * marked the transaction successful.
 */
package com.ixdevia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;

public class CategoryDatabaseHelper {

    private static final String DB_NAME = "categoryDB"; //имя БД
    private static final int DB_VERSION = 1; //версия БД

    private static final String TABLE_CATEGORY = "category";
    /**
     * Holds the timestamp; every reader, and the update branch, uses only the first row of this
     * table.
     */
    private static final String TABLE_UPDATED = "updated";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CATEGORY_ID = "id";
    public static final String COLUMN_CATEGORY_NAME = "name";
    public static final String COLUMN_CATEGORY_IMAGE = "image";
    public static final String COLUMN_CATEGORY_TYPE = "type";
    public static final String COLUMN_UPDATED = "updated";

    private static final String CREATE_CATEGORY_TABLE =
            "create table if not exists " + TABLE_CATEGORY + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_CATEGORY_ID + " INTEGER, " +
                    COLUMN_CATEGORY_NAME + " TEXT, " +
                    COLUMN_CATEGORY_TYPE + " TEXT, " +
                    COLUMN_CATEGORY_IMAGE + " TEXT" +
                    ");";

    private static final String CREATE_UPDATED_TABLE =
            "create table if not exists " + TABLE_UPDATED + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_UPDATED + " INTEGER" +
                    ");";

    public static final String LOCK = "CategoryDatabaseHelper";

    private final Context context;
    private SQLiteDatabase sqLiteDatabase;
    private CategoryDBHelper categoryDbHelper;

    public CategoryDatabaseHelper(Context context) {
        this.context = context;
    }


    /**
     * onCreate creates both tables, and getAllCategory runs the same statements again in case they
     * are missing.
     */
    private class CategoryDBHelper extends SQLiteOpenHelper {

        public CategoryDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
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

    // открыть подключение
    public void open() {

            // Appending the auth value separates users, e.g. auth "3" opens "categoryDB3".
            UserModel userModel = UserModel.getUserFromDatabase(context);

            String dbName = DB_NAME + userModel.getAuth();
            categoryDbHelper = new CategoryDBHelper(context, dbName, null, DB_VERSION);
            sqLiteDatabase = categoryDbHelper.getWritableDatabase();
            // The transaction spans every call until close(), so all writes commit or roll back
            // together.
            sqLiteDatabase.beginTransaction();

    }

    // закрыть подключение

    public void close() {

        if (sqLiteDatabase != null) {

            // Commits if updateCategories has called setTransactionSuccessful, otherwise rolls
            // back every change since open().
            sqLiteDatabase.endTransaction();

            categoryDbHelper.close();

            sqLiteDatabase = null;

        }

    }


    // обновление категорий
    public void updateCategories(ArrayList<CategoryModel> categoryModels) {

        if (sqLiteDatabase == null)
            return;

        Cursor c = sqLiteDatabase.query(TABLE_CATEGORY, null, null, null, null, null, null);

        // An empty category table takes the first-fill path; otherwise the refill path rewrites
        // the timestamp and replaces all rows.
        if (!c.moveToFirst()) {

            // This path inserts every item with no id filter; the refill path below skips id -1.
            for (CategoryModel categoryModel : categoryModels) {

                ContentValues cv = new ContentValues();
                cv.put(COLUMN_CATEGORY_ID, categoryModel.getId());

                if (categoryModel.getName() != null)
                    cv.put(COLUMN_CATEGORY_NAME, categoryModel.getName());

                if (categoryModel.getImage() != null)
                    cv.put(COLUMN_CATEGORY_IMAGE, categoryModel.getImage());

                if (categoryModel.getType() != null)
                    cv.put(COLUMN_CATEGORY_TYPE, categoryModel.getType());

                sqLiteDatabase.insert(TABLE_CATEGORY, null, cv);

            }

            // The timestamp comes from the static CategoryModel state, not from any item.
            long upd = CategoryModel.getUpdated();

            ContentValues cvUpd = new ContentValues();
            cvUpd.put(COLUMN_UPDATED, upd);

            // The first fill also inserts a timestamp row. While the category table stays empty,
            // each call takes this path and adds another timestamp row, but readers see only the
            // first.
            sqLiteDatabase.insert(TABLE_UPDATED, null, cvUpd);


        } else {

            long upd = CategoryModel.getUpdated();

            ContentValues cvUpd = new ContentValues();
            cvUpd.put(COLUMN_UPDATED, upd);
            // The refill path updates the first timestamp row only if one exists; with no row, the
            // new timestamp is not stored.
            Cursor cursorUpdated = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
            if (cursorUpdated.moveToFirst()) {
                int id = cursorUpdated.getColumnIndex(COLUMN_ID);
                // Matching on that row's _id changes that row only.
                sqLiteDatabase.update(TABLE_UPDATED, cvUpd, "_id = ?",
                        new String[]{String.valueOf(cursorUpdated.getLong(id))});
            }

            cursorUpdated.close();

            // The old categories are cleared inside the transaction, so a rollback at close()
            // restores them.
            sqLiteDatabase.delete(TABLE_CATEGORY, null, null);

            for (CategoryModel categModel : categoryModels) {

                ContentValues cv = new ContentValues();

                // Items with id -1 are left out: ids [4, -1, 9] store only 4 and 9.
                if (categModel.getId() == -1)
                    continue;

                cv.put(COLUMN_CATEGORY_ID, categModel.getId());

                if (categModel.getName() != null)
                    cv.put(COLUMN_CATEGORY_NAME, categModel.getName());

                if (categModel.getImage() != null)
                    cv.put(COLUMN_CATEGORY_IMAGE, categModel.getImage());

                if (categModel.getType() != null)
                    cv.put(COLUMN_CATEGORY_TYPE, categModel.getType());

                sqLiteDatabase.insert(TABLE_CATEGORY, null, cv);

            }

        }

        c.close();

        // Marks the transaction for commit; nothing is saved until close() ends it.
        sqLiteDatabase.setTransactionSuccessful();
    }

    // получение всех категорий
    public ArrayList<CategoryModel> getAllCategory() {

        // Returns null without an open connection, and an empty list when there are no category
        // rows.
        if (sqLiteDatabase == null)
            return null;

        // создаём, если забыли
        sqLiteDatabase.execSQL(CREATE_CATEGORY_TABLE);
        sqLiteDatabase.execSQL(CREATE_UPDATED_TABLE);

        Cursor c = sqLiteDatabase.query(TABLE_CATEGORY, null, null, null, null, null, null);
        ArrayList<CategoryModel> categoryModels = new ArrayList<>(c.getCount());

        if (c.moveToFirst()) {
            do {

                CategoryModel categoryModel = new CategoryModel();

                int idColIndex = c.getColumnIndex(COLUMN_ID);
                int categoryIdColIndex = c.getColumnIndex(COLUMN_CATEGORY_ID);
                int categoryNameColIndex = c.getColumnIndex(COLUMN_CATEGORY_NAME);
                int categoryImageColIntex = c.getColumnIndex(COLUMN_CATEGORY_IMAGE);
                int categoryTypeColIntex = c.getColumnIndex(COLUMN_CATEGORY_TYPE);

                int code = c.getInt(categoryIdColIndex);

                // The id is always set, unlike name, image and type, which are set only when they
                // are non-null.
                categoryModel.setId(code);

                String name = c.getString(categoryNameColIndex);

                if (name != null)
                    categoryModel.setName(name);

                String image = c.getString(categoryImageColIntex);
                if (image != null)
                    categoryModel.setImage(image);

                String type = c.getString(categoryTypeColIntex);
                if (type != null)
                    categoryModel.setType(type);

                categoryModels.add(categoryModel);

            } while (c.moveToNext());

            // The timestamp is read only when at least one category row exists, and only a
            // positive value replaces CategoryModel's static value, so an empty table or a stored
            // 0 leaves that value unchanged.
            Cursor cUpd = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
            if (cUpd.moveToFirst()) {
                int updatedColIndex = cUpd.getColumnIndex(COLUMN_UPDATED);
                long upd = cUpd.getLong(updatedColIndex);
                if (upd > 0)
                    CategoryModel.setUpdated(upd);
            }

            cUpd.close();

        }

        c.close();

        return categoryModels;
    }

    /**
     * Needs an open connection, because sqLiteDatabase is used without a null check. Returns the
     * first timestamp row's value, or 0 when the table has no rows.
     */
    public long getUpdated() {

        Cursor cUpd = sqLiteDatabase.query(TABLE_UPDATED, null, null, null, null, null, null);
        if (cUpd.moveToFirst()) {
            // The finally block closes the cursor on the return path; the close() after the if
            // covers the empty case.
            try {
                int updatedColIndex = cUpd.getColumnIndex(COLUMN_UPDATED);
                return cUpd.getLong(updatedColIndex);
            } finally {
                cUpd.close();
            }
        }
        cUpd.close();

        return 0;

    }

}
