/*
 * Conversation entry filled from JSON by Gson and stored in a local table through
 * DialogDatabaseHelper. The creation time is kept as a string of epoch seconds and is parsed on
 * demand by getDate and compare. The static helpers open and close a database helper on each call,
 * and getDialogsFromDatabase also drops entries marked deleted. The class also serves as a
 * Comparator that orders entries newest first.
 */
package com.ixdevia.app.entity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.ixdevia.app.database.DialogDatabaseHelper;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

public class DialogListModel implements Comparator<DialogListModel> {

    private static final String TAG = "DialogListModel";

    /**
     * Status values; entries with STATUS_DELETE are filtered out when read from the database.
     */
    public static final int STATUS_NOT_ANSWER = 0;

    public static final int STATUS_ANSWER = 1;

    public static final int STATUS_DELETE = 2;

    @SuppressLint("SimpleDateFormat")
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");
    @SuppressLint("SimpleDateFormat")
    private final static SimpleDateFormat PAST_DATE_FORMAT = new SimpleDateFormat("dd MMM");

    /**
     * Gson fills annotated fields from the JSON keys named in SerializedName; unannotated fields
     * use their own names.
     */
    @SerializedName("dialog_status")
    private int status;

    /**
     * Local row id, with no JSON key attached.
     */
    private int databaseID;

    private String id;

    private String title;

    @SerializedName("ufrom")
    private String from;

    @SerializedName("uto")
    private String to;

    private int files;

    @SerializedName("is_read")
    private boolean isRead;

    @SerializedName("last_message")
    private String lastMessage;

    /**
     * Epoch seconds as text; getDateFormatted multiplies the parsed value by 1000 before
     * formatting.
     */
    @SerializedName("created")
    private String date;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDatabaseID(int databaseID) {
        this.databaseID = databaseID;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    public void setIsRead(boolean read) {
        isRead = read;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getDatabaseID() {
        return databaseID;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getFiles() {
        return files;
    }

    public boolean isRead() {
        return isRead;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Parses date as a long. A null or non-numeric value is logged and yields 0.
     */
    public long getDate() {
        long databaseDate = 0;
        try{
            databaseDate = Long.parseLong(date);
        } catch (NumberFormatException e){
            Log.e(TAG, "getDate: " + e.toString());
        }
        return databaseDate;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Formats as "dd MMM" in the default time zone and locale. A date of 0 formats the start of
     * the epoch.
     */
    public String getDateFormatted() {
        long databaseDate = getDate();
        return PAST_DATE_FORMAT.format(databaseDate * 1000);
    }

    /**
     * The helper is closed in finally even if updateRoom throws.
     */
    public static void updateDialogInDatabase(Context context, DialogListModel dialogListModel) {
        Log.d(TAG, dialogListModel.toString());
        DialogDatabaseHelper dbHelper = new DialogDatabaseHelper(context);
        try {
            dbHelper.open();
            dbHelper.updateRoom(dialogListModel);
        } finally {
            dbHelper.close();
        }
    }

    public static void updateDialogsInDatabase(Context context, ArrayList<DialogListModel> dialogListModelArrayList) {
        Log.d(TAG, dialogListModelArrayList.toString());
        DialogDatabaseHelper dbHelper = new DialogDatabaseHelper(context);
        try {
            dbHelper.open();
            dbHelper.addRooms(dialogListModelArrayList);
        } finally {
            dbHelper.close();
        }
    }

    public static ArrayList<DialogListModel> getDialogsFromDatabase(Context context) {
        DialogDatabaseHelper dbHelper = new DialogDatabaseHelper(context);
        ArrayList<DialogListModel> dialogListModels = new ArrayList<>();
        try {
            dbHelper.open();
            dialogListModels = dbHelper.getRooms();
        } finally {
            dbHelper.close();
        }

        // Walking from the end lets remove(i) run without skipping the next element. With statuses
        // [2, 2], index 1 is removed and then index 0.
        for (int i = dialogListModels.size() - 1; i > -1; i--) {
            if (dialogListModels.get(i).getStatus() == STATUS_DELETE) {
                dialogListModels.remove(i);
            }
        }

        return dialogListModels;
    }

    /**
     * Larger (newer) dates sort first: "200" against "100" gives -1 and the reverse gives 1. Equal
     * dates, or a string that fails to parse, give 0.
     */
    @Override
    public int compare(DialogListModel dialogListModel, DialogListModel t1) {
        int i = 0;
        try {
            long thisDate = Long.parseLong(dialogListModel.date);
            long compareDate = Long.parseLong(t1.date);

            if (thisDate < compareDate) {
                i = 1;
            } else if (thisDate == compareDate) {

            } else if (thisDate > compareDate) {
                i = -1;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return i;
    }
}
