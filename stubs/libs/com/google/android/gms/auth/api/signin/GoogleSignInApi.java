package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

/**
 * Stand-in for the Google sign-in API (sign-in service, not rebuilt). getSignInIntent opens the
 * stand-in GoogleSignInActivity, which signs in this install's stand-in account; silentSignIn then
 * answers with that account (built from the client's GoogleSignInOptions), or with a failed result
 * while no account has signed in.
 */
public final class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), GoogleSignInActivity.class);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String id = GoogleSignInActivity.signedInAccountId(client.getContext());
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        GoogleSignInAccount account = null;
        if (id != null && options != null) {
            // The id is filled even without requestId, where Google's getId would return null; the
            // profile and server auth code options are not used.
            account = new GoogleSignInAccount(id,
                    options.email ? "gp-" + id + "@example.com" : null,
                    options.idTokenClientId != null ? "gp-" + id : null);
        }
        return new OptionalPendingResult<>(new GoogleSignInResult(account));
    }
}
