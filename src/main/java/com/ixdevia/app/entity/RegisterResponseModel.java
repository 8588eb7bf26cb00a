/*
 * Read-only holder for a registration reply's auth token and nickname; KEY_AUTH equals the auth
 * field's name.
 */
package com.ixdevia.app.entity;

public class RegisterResponseModel {
    public static final String KEY_AUTH = "auth";
    private String auth;
    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public String getAuth() {
        return auth;
    }
}
