/*
 * Holds the registration form values, fixed at construction, and converts some of them into a
 * UserModel for local use.
 */
package com.ixdevia.app.entity;

import android.util.Log;

import java.io.File;

public class RegisterRequestModel {
    private String email;
    private String password;
    private String phone;
    private String birth;
    private String nickname;
    /**
     * Kept as a File, unlike the photo string in UserModel, which conversion leaves unset.
     */
    private File photo;
    private String pushID;
    private String firstName;
    private String lastName;

    public RegisterRequestModel(String email, String password, String phone, String birth, String nickname, File photo, String pushID, String firstName, String lastName) {
        this.email = email;
        this.password = password;
        this.phone = phone;
        this.birth = birth;
        this.nickname = nickname;
        this.photo = photo;
        this.pushID = pushID;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Copies email, phone, nickname and both names; password, photo and pushID are not carried
     * over. birth is parsed as a long and stored unchanged, not multiplied as setBirthFromServer
     * does; a string such as "abc", or null, throws NumberFormatException, which is logged, and
     * birth stays 0.
     */
    public UserModel conversion() {
        UserModel userModel = new UserModel();
        userModel.setEmail(email);
        userModel.setPhone(phone);
        try {
            userModel.setBirth(Long.parseLong(birth));
        } catch (NumberFormatException e) {
            Log.d("RegisterRequestModel", "conversion: " + e.toString());
        }
        userModel.setNick(nickname);
        userModel.setFirstName(firstName);
        userModel.setLastName(lastName);

        return userModel;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getBirth() {
        return birth;
    }

    public String getNickname() {
        return nickname;
    }

    public File getPhoto() {
        return photo;
    }

    public String getPushID() {
        return pushID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
