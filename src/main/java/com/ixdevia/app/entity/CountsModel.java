/*
 * Holds message, money and rating counters and moves them through GetCountsDBHelper. Each static
 * helper opens its own helper, performs one read, update or table drop, and closes it in finally,
 * so the helper is closed even when the operation throws.
 */
package com.ixdevia.app.entity;

import android.content.Context;
import android.util.Log;

import com.ixdevia.app.database.GetCountsDBHelper;

public class CountsModel {

    private static final String TAG = "GetCountsModel";

    private int messages;
    private float money;
    private int rating;

    /**
     * Used for the debug log line in updateCountsInDatabase.
     */
    @Override
    public String toString() {
        return "messages: " + messages + " money: " + money + " rating: " + rating;
    }

    public static CountsModel getCountsFromDatabase(Context context) {
        GetCountsDBHelper dbHelper = new GetCountsDBHelper(context);
        try {
            dbHelper.open();
            // The close in finally still runs after the returned counts have been obtained.
            return dbHelper.getCounts();
        } finally {
            dbHelper.close();
        }
    }

    public static void updateCountsInDatabase(Context context, CountsModel countsModel) {
        Log.d(TAG, countsModel.toString());
        GetCountsDBHelper dbHelper = new GetCountsDBHelper(context);
        try {
            dbHelper.open();
            dbHelper.update(countsModel);
        } finally {
            dbHelper.close();
        }
    }

    public static void dropDatabase(Context context) {
        GetCountsDBHelper dbHelper = new GetCountsDBHelper(context);
        try {
            dbHelper.open();
            dbHelper.dropTable();
        } finally {
            dbHelper.close();
        }
    }

    public int getMessages() {
        return messages;
    }

    public float getMoney() {
        return money;
    }

    public int getRating() {
        return rating;
    }

    public void setMessages(int messages) {
        this.messages = messages;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
