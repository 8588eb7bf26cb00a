package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;

/**
 * Stand-in for the Facebook login screen (sign-in service, not rebuilt). It shows nothing: it signs
 * in this install's stand-in account and returns RESULT_OK at once.
 * The stand-in account: a numeric id made once per install and kept in the SharedPreferences file
 * "stand_in_accounts" under key "fb"; first name "Facebook", last name "User"; no birthday, no picture.
 * The access token handed back is "fb-" + that id, e.g. "fb-482913305117".
 * Declare it in the manifest; LoginManager starts it for result.
 */
public class FacebookActivity extends Activity {

    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_LAST_NAME = "last_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = standInAccountId(this);
        Intent result = new Intent()
                .putExtra(EXTRA_ACCESS_TOKEN, "fb-" + id)
                .putExtra(EXTRA_USER_ID, id)
                .putExtra(EXTRA_FIRST_NAME, "Facebook")
                .putExtra(EXTRA_LAST_NAME, "User");
        setResult(RESULT_OK, result);
        finish();
    }

    private static String standInAccountId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("stand_in_accounts", Context.MODE_PRIVATE);
        String id = prefs.getString("fb", null);
        if (id == null) {
            // The id always has twelve digits: the masked, non-negative long mod 900000000000 lies
            // in 0..899999999999, plus 100000000000. A real login gets the user id from Facebook
            // instead.
            id = String.valueOf(100000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 900000000000L);
            prefs.edit().putString("fb", id).apply();
        }
        return id;
    }
}
