/*
 * Stores arbitrary objects as JSON strings under keys of a named SharedPreferences file, using one
 * static Gson and one editor per instance.
 */
package com.ixdevia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Objects kept as Gson JSON in a SharedPreferences file. getObject gives null when the key is
 * absent.
 */
public class ComplexPreferences {

    private static final Gson GSON = new Gson();

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private ComplexPreferences(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
        editor = preferences.edit();
    }

    public static ComplexPreferences getComplexPreferences(Context context, String name, int mode) {
        return new ComplexPreferences(context, name, mode);
    }

    /**
     * Only stages the string in the editor; it is neither stored nor visible to getObject until
     * commit runs.
     */
    public void putObject(String key, Object value) {
        editor.putString(key, GSON.toJson(value));
    }

    public void commit() {
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public <T> T getObject(String key, Class<T> cls) {
        String json = preferences.getString(key, null);
        // The JSON carries no type, so cls must be the class that was stored or one with matching
        // fields.
        return json == null ? null : GSON.fromJson(json, cls);
    }
}
