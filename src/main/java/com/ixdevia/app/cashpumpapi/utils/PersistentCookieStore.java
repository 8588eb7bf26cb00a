/*
 * Puts android-async-http's SharedPreferences-backed cookie store in the app's own package, adding
 * nothing beyond passing the Context through.
 */
package com.ixdevia.app.cashpumpapi.utils;

import android.content.Context;

/**
 * The HTTP cookies kept in SharedPreferences, so that every new instance sees the cookies saved
 * by the others (android-async-http's store).
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

    public PersistentCookieStore(Context context) {
        super(context);
    }
}
