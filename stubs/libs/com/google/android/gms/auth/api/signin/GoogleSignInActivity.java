package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;

/**
 * Stand-in for the Google sign-in screen (sign-in service, not rebuilt). It shows nothing: it signs
 * in this install's stand-in account and returns RESULT_OK at once.
 * The stand-in account: a numeric id made at the first sign-in and kept in the SharedPreferences
 * file "stand_in_accounts" under key "gp"; its id token is "gp-" + that id (e.g. "gp-482913305117")
 * and its e-mail "gp-" + id + "@example.com". Declare it in the manifest.
 */
public class GoogleSignInActivity extends Activity {

    private static final String PREFS = "stand_in_accounts";
    private static final String KEY = "gp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString(KEY, null) == null) {
            String id = String.valueOf(100000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 900000000000L);
            prefs.edit().putString(KEY, id).commit();
        }
        // No result data is set, unlike Google's sign-in screen, whose data carries the account;
        // here the account is read through silentSignIn.
        setResult(RESULT_OK);
        finish();
    }

    /** The id of the account signed in on this install, or null before the first sign-in. */
    static String signedInAccountId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    }
}
