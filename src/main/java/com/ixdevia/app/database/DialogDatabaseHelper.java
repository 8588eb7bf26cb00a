/*
 * Stores chat rooms and their messages in a per-user SQLite file, keeping one row per room in one
 * table and one row per message in another. Callers must call open() first; it opens the signed-in
 * user's database, keeps the handle in a static field shared by every instance and begins a
 * transaction. Every insert, update, delete and query then runs on that handle, and close()
 * commits and ends the transaction. Lists from the server are merged by their server id: rows that
 * already exist are updated and the rest are inserted. Reads turn rows back into model objects
 * through two cursor-mapping helpers.
 */
package com.ixdevia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixdevia.app.entity.DialogListModel;
import com.ixdevia.app.entity.DialogModel;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;

public class DialogDatabaseHelper {

    /**
     * The per-user file name is this prefix plus the signed-in user's id, so a user with id 42
     * gets the file dialogDB42.
     */
    private final static String DB_NAME = "dialogDB";
    private final static String DB_TABLE_MESSAGES = "messages";
    private final static String DB_TABLE_ROOMS = "room";

    private final static int DB_VERSION = 1;
    /**
     * Used by open() to load the current user and to create the open helper.
     */
    private final Context context;

    /**
     * Static, so every instance reads and writes whichever database the most recent open() call
     * set. A second open() replaces the handle that earlier instances use.
     */
    private static SQLiteDatabase sqLiteDatabase;
    /**
     * Lock object for open(). It only guards creating the helper, storing the handle and starting
     * the transaction, not the reads or writes that follow.
     */
    public static final String LOCK = "DialogDatabaseHelper";
    private static Cursor cursor;
    private DatabaseHelper databaseHelper;

    /**
     * Local autoincrement key. Lookups never use it; they match on the server id column that
     * follows.
     */
    public static final String COLUMN_ID = "_id";
    /**
     * Server-side id used by every "id = ?" lookup. It is INTEGER in the messages table and TEXT
     * in the room table.
     */
    public static final String COLUMN_MESSAGE_ID = "id";
    public static final String COLUMN_DIALOG_ID = "dialog_id";
    public static final String COLUMN_TEXT = "_text";
    public static final String COLUMN_FROM = "_from";
    public static final String COLUMN_TO = "_to";
    public static final String COLUMN_TIME = "message_time";
    public static final String COLUMN_FROM_PHOTO = "ufrom_photo";
    public static final String COLUMN_FROM_FIRST_NAME = "ufrom_first_name";
    public static final String COLUMN_FROM_LAST_NAME = "ufrom_last_name";
    public static final String COLUMN_FROM_EMAIL = "ufrom_email";
    public static final String COLUMN_TO_PHOTO = "uto_photo";
    public static final String COLUMN_TO_FIRST_NAME = "uto_first_name";
    public static final String COLUMN_TO_LAST_NAME = "uto_last_name";
    public static final String COLUMN_TO_EMAIL = "uto_email";
    public static final String COLUMN_IS_READ = "is_read";
    public static final String COLUMN_FILES = "files_list";
    public static final String COLUMN_LOCAL_FILES = "local_files_list";

    /**
     * Room column that holds the sum of the two participant ids, worked out in
     * getRoomContentValues.
     */
    public static final String COLUMN_INNER_ID = "inner_id";
    public static final String COLUMN_TITLE = "_title";
    public static final String COLUMN_FILES_COUNT = "files_count";

    /**
     * Room read flags. The room table stores is_read as 0 or 1, while message rows keep the
     * model's string value in a TEXT column.
     */
    private static final int NOT_READ = 0;
    private static final int READ = 1;

    private static final String CREATE_DIALOGS_TABLE = "create table if not exists "
        + DB_TABLE_MESSAGES + "(" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_MESSAGE_ID + " INTEGER, "
        + COLUMN_DIALOG_ID + " INTEGER, "
        + COLUMN_TEXT + " TEXT, "
        + COLUMN_FROM + " TEXT, "
        + COLUMN_TO + " TEXT, "
        + COLUMN_FROM_PHOTO + " TEXT, "
        + COLUMN_FROM_FIRST_NAME + " TEXT, "
        + COLUMN_FROM_LAST_NAME + " TEXT, "
        + COLUMN_FROM_EMAIL + " TEXT, "
        + COLUMN_TO_PHOTO + " TEXT, "
        + COLUMN_TO_FIRST_NAME + " TEXT, "
        + COLUMN_TO_LAST_NAME + " TEXT, "
        + COLUMN_TO_EMAIL + " TEXT, "
        + COLUMN_TIME + " INTEGER, "
        + COLUMN_FILES + " TEXT, "
        + COLUMN_LOCAL_FILES + " TEXT, "
        + COLUMN_IS_READ + " TEXT);";

    private static final String CREATE_ROOMS_TABLE = "create table if not exists " + DB_TABLE_ROOMS
        + "(" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_MESSAGE_ID + " TEXT, "
        + COLUMN_INNER_ID + " TEXT, "
        + COLUMN_TITLE + " TEXT, "
        + COLUMN_FROM + " TEXT, "
        + COLUMN_TO + " TEXT, "
        + COLUMN_TIME + " INTEGER, "
        + COLUMN_FILES_COUNT + " INTEGER, "
        + COLUMN_IS_READ + " INTEGER, "
        + COLUMN_TEXT + " TEXT);";

    /**
     * Creates both tables the first time a user's database file is opened. Because the statements
     * use "if not exists", running them again does nothing.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DIALOGS_TABLE);

            db.execSQL(CREATE_ROOMS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Only keeps the context. No database work happens until open().
     */
    public DialogDatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Loads the current user before taking the lock, so the file name depends on who is signed in
     * at the moment of the call. The transaction begun here stays open until close(), so every
     * write between the two calls is committed together or not at all.
     */
    public void open() {
        UserModel userModel = UserModel.getUserFromDatabase(context);
        synchronized (LOCK) {
            String databaseName = DB_NAME + userModel.getId();
            databaseHelper = new DatabaseHelper(context, databaseName, null, DB_VERSION);
            sqLiteDatabase = databaseHelper.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
        }
    }

    /**
     * Marks the open transaction as successful and then ends it in a finally block, so the
     * transaction ends even if marking it fails. This is the only place writes are committed.
     * After that it closes the static cursor, if one is set, and the helper.
     */
    public void close() throws IllegalStateException {
        if (sqLiteDatabase != null) {
            try {
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        if (databaseHelper != null) {
            databaseHelper.close();
        }
    }

    /**
     * Maps a message into column values. Fields that are null are left out, so an update keeps the
     * stored value for them and an insert leaves them NULL. Message id, dialog id and time are
     * always put, so the result always holds at least three entries.
     */
    private ContentValues getMessageContentValues(DialogModel dialogModel) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MESSAGE_ID, dialogModel.getId());
        cv.put(COLUMN_DIALOG_ID, dialogModel.getDialogID());

        if (dialogModel.getText() != null) {
            cv.put(COLUMN_TEXT, dialogModel.getText());
        }

        if (dialogModel.getFrom() != null) {
            cv.put(COLUMN_FROM, dialogModel.getFrom());
        }

        if (dialogModel.getTo() != null) {
            cv.put(COLUMN_TO, dialogModel.getTo());
        }

        if (dialogModel.getuFromPhoto() != null) {
            cv.put(COLUMN_FROM_PHOTO, dialogModel.getuFromPhoto());
        }

        if (dialogModel.getuFromFirstName() != null) {
            cv.put(COLUMN_FROM_FIRST_NAME, dialogModel.getuFromFirstName());
        }

        if (dialogModel.getuFromLastName() != null) {
            cv.put(COLUMN_FROM_LAST_NAME, dialogModel.getuFromLastName());
        }

        if (dialogModel.getuFromEmail() != null) {
            cv.put(COLUMN_FROM_EMAIL, dialogModel.getuFromEmail());
        }

        if (dialogModel.getuToPhoto() != null) {
            cv.put(COLUMN_TO_PHOTO, dialogModel.getuToPhoto());
        }

        if (dialogModel.getuToFirstName() != null) {
            cv.put(COLUMN_TO_FIRST_NAME, dialogModel.getuToFirstName());
        }

        if (dialogModel.getuToLastName() != null) {
            cv.put(COLUMN_TO_LAST_NAME, dialogModel.getuToLastName());
        }

        if (dialogModel.getuToEmail() != null) {
            cv.put(COLUMN_TO_EMAIL, dialogModel.getuToEmail());
        }

        cv.put(COLUMN_TIME, dialogModel.getTime());

        if (dialogModel.getFiles() != null) {
            cv.put(COLUMN_FILES, dialogModel.getFilesForDatabase());
        }

        if (dialogModel.getLocalFiles() != null) {
            cv.put(COLUMN_LOCAL_FILES, dialogModel.getLocalFilesForDatabase());
        }

        if (dialogModel.getIsRead() != null) {
            cv.put(COLUMN_IS_READ, dialogModel.getIsRead());
        }

        return cv;
    }

    /**
     * Inserts a new row without checking for duplicates. Use addMessages to merge by server id
     * instead.
     */
    public void addMessage(DialogModel message) {
        ContentValues cv = getMessageContentValues(message);

        if (cv.size() > 0) {
            sqLiteDatabase.insert(DB_TABLE_MESSAGES, null, cv);
        }
    }

    /**
     * Upserts each message by its server id: a message that is already stored is updated, and any
     * other is inserted. Each check runs a query, so a list of n messages costs n lookups plus n
     * writes.
     */
    public void addMessages(ArrayList<DialogModel> messages) {
        for (DialogModel message : messages) {
            if (isMessageExist(message.getId())) {
                updateMessage(message);
            } else {
                addMessage(message);
            }
        }
    }

    /**
     * Skips messages whose id is -1, so such a message is never written by this method. Only
     * non-null fields overwrite stored columns, as described at getMessageContentValues.
     */
    public void updateMessage(DialogModel message) {
        ContentValues cv = getMessageContentValues(message);

        long tmpId = message.getId();
        if (tmpId != -1) {
            String id = String.valueOf(tmpId);

            if (cv.size() > 0) {
                sqLiteDatabase.update(DB_TABLE_MESSAGES, cv, "id = ?", new String[]{id});
            }
        }
    }

    /**
     * Builds a whole model just to test whether a row exists; a null result means there is no row
     * with that server id.
     */
    private boolean isMessageExist(long id) {
        DialogModel dialogModel = getMessageById(String.valueOf(id));

        return dialogModel != null;
    }

    /**
     * Matches the server id column, not _id. If more than one row has the same id, only the first
     * one returned is mapped.
     */
    public DialogModel getMessageById(String id) {
        DialogModel dialogModel = null;
        Cursor c = sqLiteDatabase.query(DB_TABLE_MESSAGES, null, "id = ?", new String[]{id}, null, null, null);
        if (c.moveToFirst()) {
            dialogModel = getMessageFromCursor(c);
        }
        c.close();
        return dialogModel;
    }

    /**
     * Same update as updateMessage, but with no -1 check, so the server id is always used as
     * given.
     */
    public void updateDialog(DialogModel message) {
        ContentValues cv = getMessageContentValues(message);

        String id = String.valueOf(message.getId());
        if (cv.size() > 0) {
            sqLiteDatabase.update(DB_TABLE_MESSAGES, cv, "id = ?", new String[]{id});
        }
    }

    /**
     * Maps a room into column values. The inner id is only written when both participant ids parse
     * as longs. For example, to "12" and from "30" give "42", and the same pair in the other
     * direction gives the same value. If either id does not parse, the inner id is left out and a
     * stack trace is printed. A date of 0 leaves the time out. The files count and the read flag
     * are always written.
     */
    private ContentValues getRoomContentValues(DialogListModel dialog) {
        ContentValues cv = new ContentValues();

        if (dialog.getId() != null) {
            cv.put(COLUMN_MESSAGE_ID, dialog.getId());
        }

        if (dialog.getTo() != null && dialog.getFrom() != null) {
            try {
                long idTo = Long.parseLong(dialog.getTo());
                long idFrom = Long.parseLong(dialog.getFrom());

                // inner id is the sum of both participant ids
                long lInnerID = idTo + idFrom;
                String innerID = String.valueOf(lInnerID);

                cv.put(COLUMN_INNER_ID, innerID);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (dialog.getTitle() != null) {
            cv.put(COLUMN_TITLE, dialog.getTitle());
        }

        if (dialog.getFrom() != null) {
            cv.put(COLUMN_FROM, dialog.getFrom());
        }
        if (dialog.getTo() != null) {
            cv.put(COLUMN_TO, dialog.getTo());
        }
        if (dialog.getDate() != 0) {
            cv.put(COLUMN_TIME, dialog.getDate());
        }
        cv.put(COLUMN_FILES_COUNT, dialog.getFiles());
        if (dialog.isRead()) {
            cv.put(COLUMN_IS_READ, READ);
        } else {
            cv.put(COLUMN_IS_READ, NOT_READ);
        }
        if (dialog.getLastMessage() != null) {
            cv.put(COLUMN_TEXT, dialog.getLastMessage());
        }
        return cv;
    }

    /**
     * Long.parseLong throws for a null or non-numeric id, so roomID stays 0 and the room is
     * skipped. A room whose id is literally "0" is skipped as well.
     */
    public void addRoom(DialogListModel room) {
        long roomID = 0;
        try {
            roomID = Long.parseLong(room.getId());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (roomID != 0) {
            if (isRoomExist(roomID)) {
                updateRoom(room);
            } else {
                ContentValues cv = getRoomContentValues(room);
                if (cv.size() > 0) {
                    sqLiteDatabase.insert(DB_TABLE_ROOMS, null, cv);
                }
            }
        }
    }

    /**
     * Works on the caller's list directly, so the filtered rooms are also removed from the list
     * the caller holds.
     */
    public void addRooms(ArrayList<DialogListModel> rooms) {
        // Each list page is merged into the stored rooms (one page at a time arrives here).

        // rooms with status 2 are not stored
        for (int i = rooms.size() - 1; i > -1; i--) {
            if (rooms.get(i).getStatus() == DialogListModel.STATUS_DELETE) {
                rooms.remove(i);
            }
        }

        for (DialogListModel room : rooms) {
            Log.d("FragmentDialogs", room.getStatus() + "");
            // A room with delete status here is removed together with its messages, and the break
            // stops the loop, so rooms after it in the list are not merged.
            if (room.getStatus() == DialogListModel.STATUS_DELETE) {
                Log.d("FragmentDialogs", "delete");
                deleteRoom(room);
                break;
            }
            Log.d("FragmentDialogs", "" + room.getStatus());

            // Unlike addRoom, this uses -1 as the "not parsed" value, so a room with id "0" is
            // stored here.
            long roomID = -1;
            try {
                roomID = Long.parseLong(room.getId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (roomID != -1) {
                if (isRoomExist(roomID)) {
                    updateRoom(room);
                } else {
                    ContentValues cv = getRoomContentValues(room);
                    if (cv.size() > 0) {
                        sqLiteDatabase.insert(DB_TABLE_ROOMS, null, cv);
                    }
                }
            }
        }
    }

    /**
     * Removes the room row by server id and every message whose dialog_id equals that id. Like any
     * other write, this is only committed when close() runs.
     */
    private void deleteRoom(DialogListModel room) {
        String roomId = room.getId();
        sqLiteDatabase.delete(DB_TABLE_ROOMS, "id = ?", new String[]{roomId});
        sqLiteDatabase.delete(DB_TABLE_MESSAGES, "dialog_id = ?", new String[]{roomId});
    }

    /**
     * Existence check by server id. It builds a full room model from the first row that matches.
     */
    private boolean isRoomExist(long id) {
        DialogListModel room = getRoomById(String.valueOf(id));

        return room != null;
    }

    /**
     * Returns null when no row's server id matches. The id is compared as given against the TEXT
     * id column.
     */
    public DialogListModel getRoomById(String id) {
        DialogListModel dialogListModel = null;
        Cursor c = sqLiteDatabase.query(DB_TABLE_ROOMS, null, "id = ?", new String[]{id}, null, null, null);
        if (c.moveToFirst()) {
            dialogListModel = getRoomFromCursor(c);
        }
        c.close();
        return dialogListModel;
    }

    /**
     * Returns rooms with the newest first, ordered by time. Rooms with delete status are deleted
     * from the database after they are read, but they stay in the returned list.
     */
    public ArrayList<DialogListModel> getRooms() {
        Cursor c = sqLiteDatabase.query(DB_TABLE_ROOMS, null, null, null, null, null, COLUMN_TIME + " DESC");

        ArrayList<DialogListModel> dialogListModels = new ArrayList<>(c.getCount());

        if (c.moveToFirst()) {
            do {
                DialogListModel dialogListModel = getRoomFromCursor(c);
                dialogListModels.add(dialogListModel);
            } while (c.moveToNext());
        }
        c.close();

        for (DialogListModel room : dialogListModels) {
            Log.d("FragmentDialogs", room.getStatus() + "");
            if (room.getStatus() == DialogListModel.STATUS_DELETE) {
                deleteRoom(room);
            }
        }
        return dialogListModels;
    }

    /**
     * Returns one room's messages with the oldest first, matched on dialog_id against the room's
     * server id.
     */
    public ArrayList<DialogModel> getMessagesByDialog(String roomID) {
        Cursor c = sqLiteDatabase.query(DB_TABLE_MESSAGES, null, COLUMN_DIALOG_ID + " = ?", new String[]{roomID}, null, null, COLUMN_TIME + " ASC");

        ArrayList<DialogModel> dialogModels = new ArrayList<>(c.getCount());

        if (c.moveToFirst()) {
            do {
                DialogModel dialogModel = getMessageFromCursor(c);
                dialogModels.add(dialogModel);
            } while (c.moveToNext());
        }
        c.close();

        return dialogModels;
    }

    /**
     * Rebuilds a room from the current cursor row. The room id comes from the server id column,
     * the stored long time is handed on as its decimal string, and is_read counts as read only
     * when it equals 1. The _id and inner id indexes are looked up but never copied into the
     * model.
     */
    private DialogListModel getRoomFromCursor(Cursor c) {
        DialogListModel dialogListModel = new DialogListModel();
        int idColIndex = c.getColumnIndex(COLUMN_ID);
        int messageIdColIndex = c.getColumnIndex(COLUMN_MESSAGE_ID);
        int innerIdColIndex = c.getColumnIndex(COLUMN_INNER_ID);
        int titleColIndex = c.getColumnIndex(COLUMN_TITLE);
        int fromColIndex = c.getColumnIndex(COLUMN_FROM);
        int toColIndex = c.getColumnIndex(COLUMN_TO);
        int timeColIndex = c.getColumnIndex(COLUMN_TIME);
        int filesCountColIndex = c.getColumnIndex(COLUMN_FILES_COUNT);
        int isReadColIndex = c.getColumnIndex(COLUMN_IS_READ);
        int textColIndex = c.getColumnIndex(COLUMN_TEXT);

        dialogListModel.setId(c.getString(messageIdColIndex));
        dialogListModel.setTitle(c.getString(titleColIndex));
        dialogListModel.setFrom(c.getString(fromColIndex));
        dialogListModel.setTo(c.getString(toColIndex));
        dialogListModel.setDate(String.valueOf(c.getLong(timeColIndex)));
        dialogListModel.setFiles(c.getInt(filesCountColIndex));
        dialogListModel.setIsRead(c.getInt(isReadColIndex) == READ);
        dialogListModel.setLastMessage(c.getString(textColIndex));

        return dialogListModel;
    }

    /**
     * Rebuilds a message from the current cursor row, column by column. File lists are passed as
     * the stored strings to the model's FromDatabase setters. is_read is read as a string because
     * the messages table declares it TEXT.
     */
    private DialogModel getMessageFromCursor(Cursor c) {
        DialogModel dialogModel = new DialogModel();
        int idColIndex = c.getColumnIndex(COLUMN_ID);
        int messageIdColIndex = c.getColumnIndex(COLUMN_MESSAGE_ID);
        int dialogIdColIndex = c.getColumnIndex(COLUMN_DIALOG_ID);
        int textColIndex = c.getColumnIndex(COLUMN_TEXT);
        int fromColIndex = c.getColumnIndex(COLUMN_FROM);
        int toColIndex = c.getColumnIndex(COLUMN_TO);
        int fromPhotoColIndex = c.getColumnIndex(COLUMN_FROM_PHOTO);
        int fromFirstNameColIndex = c.getColumnIndex(COLUMN_FROM_FIRST_NAME);
        int fromLastNameColIndex = c.getColumnIndex(COLUMN_FROM_LAST_NAME);
        int fromEmailColIndex = c.getColumnIndex(COLUMN_FROM_EMAIL);
        int toPhotoColIndex = c.getColumnIndex(COLUMN_TO_PHOTO);
        int toFirstNameColIndex = c.getColumnIndex(COLUMN_TO_FIRST_NAME);
        int toLastNameColIndex = c.getColumnIndex(COLUMN_TO_LAST_NAME);
        int toEmailColIndex = c.getColumnIndex(COLUMN_TO_EMAIL);
        int timeColIndex = c.getColumnIndex(COLUMN_TIME);
        int filesColIndex = c.getColumnIndex(COLUMN_FILES);
        int localFilesColIndex = c.getColumnIndex(COLUMN_LOCAL_FILES);
        int isReadColIndex = c.getColumnIndex(COLUMN_IS_READ);

        dialogModel.setId(c.getLong(messageIdColIndex));
        dialogModel.setDialogID(c.getLong(dialogIdColIndex));
        dialogModel.setText(c.getString(textColIndex));
        dialogModel.setFrom(c.getString(fromColIndex));
        dialogModel.setTo(c.getString(toColIndex));
        dialogModel.setFromPhoto(c.getString(fromPhotoColIndex));
        dialogModel.setFromFirstName(c.getString(fromFirstNameColIndex));
        dialogModel.setFromLastName(c.getString(fromLastNameColIndex));
        dialogModel.setFromEmail(c.getString(fromEmailColIndex));
        dialogModel.setToPhoto(c.getString(toPhotoColIndex));
        dialogModel.setToFirstName(c.getString(toFirstNameColIndex));
        dialogModel.setToLastName(c.getString(toLastNameColIndex));
        dialogModel.setToEmail(c.getString(toEmailColIndex));
        dialogModel.setTime(c.getLong(timeColIndex));
        dialogModel.setFilesFromDatabase(c.getString(filesColIndex));
        dialogModel.setLocalFilesFromDatabase(c.getString(localFilesColIndex));
        dialogModel.setIsRead(c.getString(isReadColIndex));

        return dialogModel;
    }

    /**
     * Recomputes all room values and updates the row by server id. An id that does not parse, or
     * that parses to 0, leaves tmpId at 0, so nothing is written.
     */
    public void updateRoom(DialogListModel room) {
        ContentValues cv = getRoomContentValues(room);

        long tmpId = 0;
        try {
            tmpId = Long.parseLong(room.getId());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (tmpId != 0) {
            // Writes the parsed value back as a string, so the lookup uses the plain decimal form
            // of the id.
            String id = String.valueOf(tmpId);

            if (cv.size() > 0) {
                sqLiteDatabase.update(DB_TABLE_ROOMS, cv, "id = ?", new String[]{id});
            }
        }
    }

    /**
     * Changes only the read flag. A room with a null id is ignored, and an id with no matching row
     * updates nothing.
     */
    public void setRoomRead(DialogListModel dialog) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_IS_READ, READ);

        if (dialog.getId() != null) {
            sqLiteDatabase.update(DB_TABLE_ROOMS, cv, "id = ?", new String[]{dialog.getId()});
        }
    }

    /**
     * Deletes every row from both tables but keeps the tables and the database file. It does
     * nothing if open() was never called, and inside the open transaction the delete is only
     * committed by close().
     */
    public void dropAllDatabase() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.delete(DB_TABLE_MESSAGES, null, null);
            sqLiteDatabase.delete(DB_TABLE_ROOMS, null, null);
        }
    }
}
