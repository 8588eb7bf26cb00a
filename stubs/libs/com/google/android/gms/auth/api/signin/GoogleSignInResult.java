package com.google.android.gms.auth.api.signin;

/** Stand-in for a Google sign-in result (sign-in service, not rebuilt): success holds the account. */
public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
