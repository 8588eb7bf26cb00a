package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for a signed-in Google account (sign-in service, not rebuilt). The id token is
 * "gp-" + the stand-in account id and the e-mail "gp-" + id + "@example.com" (see
 * GoogleSignInActivity); each is null unless the sign-in options asked for it.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String idToken) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
