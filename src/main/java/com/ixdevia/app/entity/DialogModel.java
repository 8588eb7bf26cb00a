/*
 * Represents one chat message as Gson reads it, with field names mapped to the server's JSON keys,
 * and moves lists of messages to and from the local store through DialogDatabaseHelper. Each
 * static helper opens a fresh helper, makes one call and closes it in a finally block, so no
 * helper stays open after the call. Attachment lists are written to the database as JSON array
 * strings built with org.json and read back through Gson. Messages sort by their created time,
 * which is shown as hours and minutes.
 */
package com.ixdevia.app.entity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.ixdevia.app.database.DialogDatabaseHelper;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

public class DialogModel implements Comparable<DialogModel>{

    private static final String TAG = "DialogModel";
    /**
     * The isread value that counts as read; any other string, or null, makes isRead() return
     * false.
     */
    private static final String IS_READ = "1";
    public static final String ADMIN = "-1";
    public static final String ARBITRAGE = "-2";

    /**
     * Formats an epoch-millisecond value as hour and minute in the device's default time zone;
     * getTimeFormatted passes it seconds multiplied by 1000.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat PAST_DATE_FORMAT = new SimpleDateFormat("dd MMM");

    /**
     * Fields without a SerializedName, such as text, files and localFiles, are matched by Gson to
     * JSON keys with the same name.
     */
    private String text;
    @SerializedName("ufrom")
    private String from;
    @SerializedName("uto")
    private String to;
    @SerializedName("ufrom_photo")
    private String uFromPhoto;
    @SerializedName("ufrom_first_name")
    private String uFromFirstName;
    @SerializedName("ufrom_last_name")
    private String uFromLastName;
    @SerializedName("ufrom_email")
    private String uFromEmail;
    @SerializedName("uto_photo")
    private String uToPhoto;
    @SerializedName("uto_first_name")
    private String uToFirstName;
    @SerializedName("uto_last_name")
    private String uToLastName;
    @SerializedName("uto_email")
    private String uToEmail;
    /**
     * Creation time in seconds, as getTimeFormatted treats it; it is also the only value compareTo
     * uses.
     */
    @SerializedName("created")
    private long time;

    private ArrayList<String> files;
    private ArrayList<String>  localFiles;

    @SerializedName("isread")
    private String isRead;
    /**
     * Stays -1 until setId is called, so -1 means no id has been set.
     */
    private long id = -1;
    private long dialogID;


    /**
     * Writes the whole list through addMessages; the helper is closed in finally even if open or
     * addMessages throws, and the exception then reaches the caller.
     */
    public static void updateMessagesInDatabase(Context context, ArrayList<DialogModel> dialogModel) {
        Log.d(TAG, dialogModel.toString());
        DialogDatabaseHelper dialogDatabaseHelper = new DialogDatabaseHelper(context);
        try {
            dialogDatabaseHelper.open();
            dialogDatabaseHelper.addMessages(dialogModel);
        } finally {
            dialogDatabaseHelper.close();
        }
    }

    /**
     * Returns the list getMessagesByDialog gives for the dialog id; if opening or reading throws,
     * the helper is still closed and the exception propagates.
     */
    public static ArrayList<DialogModel> getMessagesByRoom(Context context, String dialogId) {
        DialogDatabaseHelper dialogDatabaseHelper = new DialogDatabaseHelper(context);
        ArrayList<DialogModel> dialogModels = new ArrayList<>();
        try {
            dialogDatabaseHelper.open();
            dialogModels =  dialogDatabaseHelper.getMessagesByDialog(dialogId);
        } finally {
            dialogDatabaseHelper.close();
        }
        return dialogModels;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDialogID() {
        return dialogID;
    }

    public void setDialogID(long dialogID) {
        this.dialogID = dialogID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getuFromPhoto() {
        return uFromPhoto;
    }

    public void setFromPhoto(String uFromPhoto) {
        this.uFromPhoto = uFromPhoto;
    }

    public String getuFromFirstName() {
        return uFromFirstName;
    }

    public void setFromFirstName(String uFromFirstName) {
        this.uFromFirstName = uFromFirstName;
    }

    public String getuFromLastName() {
        return uFromLastName;
    }

    public void setFromLastName(String uFromLastName) {
        this.uFromLastName = uFromLastName;
    }

    public String getuFromEmail() {
        return uFromEmail;
    }

    public void setFromEmail(String uFromEmail) {
        this.uFromEmail = uFromEmail;
    }

    public String getuToPhoto() {
        return uToPhoto;
    }

    public void setToPhoto(String uToPhoto) {
        this.uToPhoto = uToPhoto;
    }

    public String getuToFirstName() {
        return uToFirstName;
    }

    public void setToFirstName(String uToFirstName) {
        this.uToFirstName = uToFirstName;
    }

    public String getuToLastName() {
        return uToLastName;
    }

    public void setToLastName(String uToLastName) {
        this.uToLastName = uToLastName;
    }

    public String getuToEmail() {
        return uToEmail;
    }

    public void setToEmail(String uToEmail) {
        this.uToEmail = uToEmail;
    }

    public long getTime() {
        return time;
    }

    /**
     * Example: time 3600 becomes 3,600,000 ms, one hour after the epoch, printed as 01:00 when the
     * time zone is UTC.
     */
    public String getTimeFormatted() {
        // time is stored in seconds
        return DATE_FORMAT.format(time * 1000L);
    }

    public void setTime(long time) {
        this.time = time;
    }

    public ArrayList<String> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<String> files) {
        this.files = files;
    }

    public ArrayList<String> getLocalFiles() {
        return localFiles;
    }

    /**
     * Serializes localFiles as a JSON array string, so a.jpg and b.jpg become ["a.jpg","b.jpg"]
     * and an empty list becomes []; localFiles must be set, because the for-each throws
     * NullPointerException on null.
     */
    public String getLocalFilesForDatabase() {
        JSONArray jsonArray = new JSONArray();
        for(String string : localFiles) {
            jsonArray.put(string);
        }
        return jsonArray.toString();
    }

    public void setLocalFiles(ArrayList<String> localFiles) {
        this.localFiles = localFiles;
    }

    /**
     * Reverses getLocalFilesForDatabase: Gson parses the stored JSON array and the result replaces
     * whatever localFiles held.
     */
    public void setLocalFilesFromDatabase(String jsonFiles) {
        Gson gson = new Gson();
        Type type = new TypeToken<Collection<String>>(){}.getType();
        this.localFiles = gson.fromJson(jsonFiles, type);
    }

    public String getIsRead() {
        return isRead;
    }

    public boolean isRead() {
        // True only for the exact string "1"; "0", any other text and null all give false.
        return isRead != null ? isRead.equals(IS_READ) : false;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    /**
     * Uses the same JSON array encoding as getLocalFilesForDatabase, applied to the files list;
     * files must be non-null here too.
     */
    public String getFilesForDatabase() {
        JSONArray jsonArray = new JSONArray();
        for(String string : files) {
            jsonArray.put(string);
        }
        return jsonArray.toString();
    }

    /**
     * Reverses getFilesForDatabase and replaces files with the list Gson parses from the stored
     * JSON.
     */
    public void setFilesFromDatabase(String jsonFiles) {
        Gson gson = new Gson();
        Type type = new TypeToken<Collection<String>>(){}.getType();
        this.files = gson.fromJson(jsonFiles, type);
    }




    /**
     * Orders messages by ascending time, so sorting puts the oldest first; for example, times 100,
     * 50, 100 sort to 50, 100, 100, and the two equal entries compare as 0.
     */
    @Override
    public int compareTo(DialogModel model) {
        if(this.getTime()>model.getTime()){
            return 1;
        }
        else if(this.getTime()==model.getTime()){
            return 0;
        }
        else if(this.getTime()<model.getTime()){
            return -1;
        }
        return 0;
    }
}
