package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in options (sign-in service, not rebuilt): which account data the
 * signed-in account carries (id, e-mail, ID token).
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();

    final boolean id;
    final boolean profile;
    final boolean email;
    final String idTokenClientId;
    final String serverAuthCodeClientId;

    private GoogleSignInOptions(Builder builder) {
        id = builder.id;
        profile = builder.profile;
        email = builder.email;
        idTokenClientId = builder.idTokenClientId;
        serverAuthCodeClientId = builder.serverAuthCodeClientId;
    }

    public static final class Builder {

        private boolean id;
        private boolean profile;
        private boolean email;
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            id = options.id;
            profile = options.profile;
            email = options.email;
            idTokenClientId = options.idTokenClientId;
            serverAuthCodeClientId = options.serverAuthCodeClientId;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            // Any client id is stored, even one differing from the one given to
            // requestServerAuthCode; Google's builder rejects two different server client ids.
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
