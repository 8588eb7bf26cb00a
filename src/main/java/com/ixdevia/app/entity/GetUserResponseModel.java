/*
 * Receives a user profile reply parsed by Gson and splits it into two app models.
 * convertToUserModel copies the profile and settings into a UserModel and also stores the country
 * in Prefs. convertToGetCounts copies only the messages, money and rating counters into a
 * CountsModel. Neither method modifies this object, so both can be called on the same response.
 */
package com.ixdevia.app.entity;

import android.content.Context;
import android.util.Log;

import com.ixdevia.app.utils.Prefs;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetUserResponseModel {

    public static final String TAG = "GetUserResponseModel";

    private String id;
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String photo;
    private String phone;
    private long birth;
    private String nickname;
    private int messages;
    private float money;
    private int rating;
    private long updated;
    @SerializedName("settings_email")
    private int settingsEmail;
    @SerializedName("settings_adult")
    private int settingsAdult;
    @SerializedName("settings_push")
    private int settingsPush;
    @SerializedName("settings_language")
    private String settingsLanguage;
    @SerializedName("settings_category")
    private ArrayList<Integer> settingsCategory;
    @SerializedName("country")
    private int country;

    /**
     * country is left out of this text.
     */
    @Override
    public String toString() {
        return  "id: " + id +
                " email: " + email +
                " firstName: " + firstName +
                " lastName: " + lastName +
                " photo: " + photo +
                " phone: " + phone +
                " birth: " + birth +
                " nickname: " + nickname +
                " messages: " + messages +
                " money: " + money +
                " rating: " + rating +
                " updated: " + updated +
                " settingsEmail: " + settingsEmail +
                " settingsPush: " + settingsPush +
                " settingsAdult: " + settingsAdult +
                " settingsLanguage: " + settingsLanguage +
                " settingsCategory: " + settingsCategory;

    }

    /**
     * The birth value goes through setBirthFromServer, so 86400 here becomes 86400000 in the
     * UserModel; settingsCategory is assigned by reference, so both objects share one list.
     */
    public UserModel convertToUserModel(Context context) {
        UserModel userModel = new UserModel();
        userModel.setId(id);
        userModel.setEmail(email);
        userModel.setFirstName(firstName);
        userModel.setLastName(lastName);
        userModel.setPhoto(photo);
        userModel.setPhone(phone);
        userModel.setBirthFromServer(birth);
        userModel.setNick(nickname);
        userModel.setUpdated(updated);
        userModel.setSettingsEmail(settingsEmail);
        userModel.setSettingsAdult(settingsAdult);
        userModel.setSettingsPush(settingsPush);
        userModel.setSettingsLanguage(settingsLanguage);
        userModel.setSettingsCategory(settingsCategory);
        userModel.setCountry(country);

        // Logged before the write below, so the second value is whatever Prefs held before this
        // response replaced it.
        Log.d(TAG, "user.getCountry(): " + userModel.getCountry() + " , Prefs.getCountry: " + Prefs.getCountry(context));
        Prefs.setCountry(context, userModel.getCountry());

        return userModel;
    }

    /**
     * messages, money and rating appear only here, not in the UserModel.
     */
    public CountsModel convertToGetCounts() {
        CountsModel countsModel = new CountsModel();
        countsModel.setRating(rating);
        countsModel.setMoney(money);
        countsModel.setMessages(messages);
        return countsModel;
    }
}
