/*
 * Holds a user's profile and settings, with Gson mapping the snake_case server keys to fields.
 * Static methods store the record through UserDatabaseHelper; each opens a fresh helper and closes
 * it in finally. The auth token is kept separately in a private SharedPreferences file named after
 * TAG. birth is kept locally at 1000 times the server value, and the FromServer and ForServer
 * methods convert it in each direction. toString masks the token so the record can be logged, as
 * updateUserInDatabase does.
 */
package com.ixdevia.app.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixdevia.app.database.UserDatabaseHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;

public class UserModel {
    public static final String TAG = "UserModel";
    /**
     * KEY_AUTH names the preference entry that saveAuthPrefs and getAuthPrefs use.
     */
    public static final String KEY_AUTH = "auth";
    public static final String KEY_EMAIL = "email";

    private String id;
    private String auth;
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String phone;
    /**
     * Local value, 1000 times what the server sends; use setBirthFromServer and getBirthForServer
     * when exchanging it with the server.
     */
    private long birth;
    private String nick;
    private String photo;
    private long updated;
    @SerializedName("settings_email")
    private int settingsEmail;
    @SerializedName("settings_push")
    private int settingsPush;
    @SerializedName("settings_adult")
    private int settingsAdult;
    @SerializedName("country")
    private int country;
    @SerializedName("settings_language")
    private String settingsLanguage;
    /**
     * Category ids; may be null, which getJsonFromIntArray turns into an empty string.
     */
    @SerializedName("settings_category")
    private ArrayList<Integer> settingsCategory;

    @Override
    public String toString() {
        // the auth token is masked so it never reaches the log
        return  "id: " + id +
                " auth: " + (auth == null ? null : "***") +
                " email: " + email +
                " firstName: " + firstName +
                " lastName: " + lastName +
                " phone: " + phone +
                " birth: " + birth +
                " nick: " + nick +
                " photo: " + photo +
                " country: " + country +
                " updated: " + updated +
                " settingsEmail: " + settingsEmail +
                " settings_adult: " + settingsAdult +
                " settingsPush: " + settingsPush +
                " settingsLanguage: " + settingsLanguage +
                " settingsCategory: " + getJsonFromIntArray(settingsCategory);
    }
    public int getSettingsAdult() {
        return settingsAdult;
    }

    public void setSettingsAdult(int settingsAdult) {
        this.settingsAdult = settingsAdult;
    }

    /**
     * Returns whatever getUser gives; the return value is computed before finally closes the
     * helper, and exceptions from open or getUser propagate after the close.
     */
    public static UserModel getUserFromDatabase(Context context) {
        UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(context);
        try {
            userDatabaseHelper.open();
            return userDatabaseHelper.getUser();
        } finally {
            userDatabaseHelper.close();
        }
    }

    /**
     * Logs the masked toString, then passes the record to updateUser; the helper is closed even if
     * the update throws.
     */
    public static void updateUserInDatabase(Context context, UserModel user) {
        Log.d(TAG, user.toString());
        UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(context);
        try {
            userDatabaseHelper.open();
            userDatabaseHelper.updateUser(user);
        } finally {
            userDatabaseHelper.close();
        }
    }


    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * getAuthPrefs call right after already sees the new token.
     */
    public static void saveAuthPrefs(Context context, String auth) {
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString(KEY_AUTH, auth).apply();
    }

    /**
     * Returns an empty string, not null, when no token has been saved.
     */
    public static String getAuthPrefs(Context context) {
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getString(KEY_AUTH, "");
    }

    /**
     * Opens the user database and calls dropTable, closing the helper even when that throws.
     */
    public static void dropDatabase(Context context) {
        UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(context);
        try {
            userDatabaseHelper.open();
            userDatabaseHelper.dropTable();
        } finally {
            userDatabaseHelper.close();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getBirth() {
        return birth;
    }

    /**
     * Integer division drops the part below a thousand, so 631152000999 gives 631152000.
     */
    public long getBirthForServer() {
        return birth / 1000L;
    }

    public void setBirth(long birth) {
        this.birth = birth;
    }

    /**
     * Example: a server value of 631152000 is stored as 631152000000, and getBirthForServer
     * divides it back.
     */
    public void setBirthFromServer(long birth) {
        this.birth = birth * 1000L;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public int getSettingsEmail() {
        return settingsEmail;
    }

    public void setSettingsEmail(int settingsEmail) {
        this.settingsEmail = settingsEmail;
    }

    public int getSettingsPush() {
        return settingsPush;
    }

    public void setSettingsPush(int settingsPush) {
        this.settingsPush = settingsPush;
    }

    public String getSettingsLanguage() {
        return settingsLanguage;
    }

    public void setSettingsLanguage(String settingsLanguage) {
        this.settingsLanguage = settingsLanguage;
    }

    public ArrayList<Integer> getSettingsCategory() {
        return settingsCategory;
    }

    public void setSettingsCategory(ArrayList<Integer> settingsCategory) {
        this.settingsCategory = settingsCategory;
    }

    public int getCountry() {
        return country;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    /**
     * Turns the list into a JSON array string: [3, 7] becomes "[3,7]" and an empty list becomes
     * "[]". A null list gives an empty string, and so does any exception while building, after its
     * stack trace is printed. Uses only its argument, not this object's fields.
     */
    public String getJsonFromIntArray(ArrayList<Integer> settings_category) {
        if (settings_category != null) {
            int size = settings_category.size();
            try {
                JSONArray jCategories = new JSONArray();
                for (int i = 0; i < size; i++) {
                    jCategories.put(settings_category.get(i));
                }
                return jCategories.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

}
