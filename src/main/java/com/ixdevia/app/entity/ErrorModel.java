/*
 * Holds a numbered error message and caches such messages in the local database through
 * ErrorDatabaseHelper. Each static database method opens a new helper, makes one call and closes
 * it in finally. If a NullPointerException occurs during that call, the method catches it and
 * returns an empty list or zero. The static updated field is an in-memory value shared by the
 * whole class, separate from the timestamp that getUpdated(Context) reads from the database.
 */
package com.ixdevia.app.entity;

import android.content.Context;
import android.util.Log;

import com.ixdevia.app.R;
import com.ixdevia.app.database.ErrorDatabaseHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ErrorModel {
    private static final String TAG = "ErrorModel";

    @SerializedName("err_code")
    private int code;
    @SerializedName("err_descr")
    private String description;

    /**
     * Belongs to the class, not to each error; only setUpdated changes it, and nothing in this
     * class writes it to the database.
     */
    private static long updated;

    @Override
    public String toString() {
        return  "code: " + code +
                " description: " + description;
    }

    public ErrorModel() {
    }

    public ErrorModel(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * On a NullPointerException from open or getErrors, the still-empty list is returned once
     * finally has closed the helper; other exceptions propagate.
     */
    public static ArrayList<ErrorModel> getErrorsFromDatabase(Context context, int[] errorCodes) {
        ArrayList<ErrorModel> errorModelArrayList = new ArrayList<>();
        ErrorDatabaseHelper errorDatabaseHelper = new ErrorDatabaseHelper(context);
        try {
            errorDatabaseHelper.open();
            errorModelArrayList = errorDatabaseHelper.getErrors(errorCodes);
        } catch (NullPointerException e) {
            return errorModelArrayList;
        } finally {
            errorDatabaseHelper.close();
        }
        return errorModelArrayList;
    }

    /**
     * The stored descriptions of the codes, as getErrorsFromDatabase reads them. When none of the
     * codes has one, the first code comes back with the general retry text, so it is still an error.
     */
    public static ArrayList<ErrorModel> getErrorsFromDatabaseOrRetry(Context context, int[] errorCodes) {
        // Example: codes {12, 40} with nothing stored give one entry, code 12 with the error_retry
        // text; an empty code array skips the fallback and returns an empty list.
        ArrayList<ErrorModel> errorModels = getErrorsFromDatabase(context, errorCodes);
        if (errorModels.size() == 0 && errorCodes.length > 0)
            errorModels.add(new ErrorModel(errorCodes[0], context.getString(R.string.error_retry)));
        return errorModels;
    }

    /**
     * A NullPointerException during the update is dropped and the method returns quietly, with the
     * helper still closed by finally.
     */
    public static void updateErrorsInDatabase(Context context, ArrayList<ErrorModel> errorModelArrayList) {
        Log.d(TAG, "updateErrorsInDatabase: " + errorModelArrayList.size());
        ErrorDatabaseHelper errorDatabaseHelper = new ErrorDatabaseHelper(context);
        try {
            errorDatabaseHelper.open();
            errorDatabaseHelper.updateErrors(errorModelArrayList);
        } catch (NullPointerException e){
            return;
        } finally {
            errorDatabaseHelper.close();
        }
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Reads the last-update value from the database and gives 0 when a NullPointerException stops
     * the read.
     */
    public static long getUpdated(Context context) {
        long lastUpdate = 0;
        ErrorDatabaseHelper errorDatabaseHelper = new ErrorDatabaseHelper(context);
        try {
            errorDatabaseHelper.open();
            lastUpdate = errorDatabaseHelper.getUpdated();
        } catch (NullPointerException e) {
            return lastUpdate;
        } finally {
            errorDatabaseHelper.close();
        }
        return lastUpdate;
    }

    public static long getUpdated() {
        return updated;
    }

    public static void setUpdated(long updated) {
        ErrorModel.updated = updated;
    }
}
