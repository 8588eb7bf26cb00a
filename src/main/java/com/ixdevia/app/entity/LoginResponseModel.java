/*
 * Read-only holder for a login reply's status and auth token; KEY_AUTH equals the auth field's
 * name.
 */
package com.ixdevia.app.entity;

public class LoginResponseModel {
    public static final String KEY_AUTH = "auth";
    private int status;
    private String auth;

    public String getAuth() {
        return auth;
    }

    public int getStatus() {
        return status;
    }
}
