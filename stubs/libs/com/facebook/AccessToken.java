package com.facebook;

/**
 * Stand-in for a Facebook access token (sign-in service, not rebuilt). The token string is
 * "fb-" + the stand-in account id (see FacebookActivity); the replacement server accepts it for
 * slogin with type "fb".
 */
public final class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
