package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for the VK login screen (sign-in service, not rebuilt). It shows nothing: it signs in
 * this install's stand-in account and returns RESULT_OK at once.
 * The stand-in account: a numeric id made once per install and kept in the SharedPreferences file
 * "stand_in_accounts" under key "vk". Token "vk-" + id (e.g. "vk-482913305117"), user id = id,
 * e-mail "vk-" + id + "@example.com" only when scope "email" was asked for. Declare it in the manifest.
 */
public class VKServiceActivity extends Activity {

    static final String EXTRA_SCOPE = "scope";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("stand_in_accounts", Context.MODE_PRIVATE);
        String id = prefs.getString("vk", null);
        if (id == null) {
            id = String.valueOf(100000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 900000000000L);
            prefs.edit().putString("vk", id).apply();
        }
        String[] scope = getIntent().getStringArrayExtra(EXTRA_SCOPE);
        Intent result = new Intent()
                .putExtra(EXTRA_ACCESS_TOKEN, "vk-" + id)
                .putExtra(EXTRA_USER_ID, id);
        if (scope != null && Arrays.asList(scope).contains("email")) {
            result.putExtra(EXTRA_EMAIL, "vk-" + id + "@example.com");
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
