package com.vk.sdk;

/**
 * Stand-in for a VK access token (sign-in service, not rebuilt). accessToken is "vk-" + the
 * stand-in account id, userId that id, and email "vk-" + id + "@example.com" when the login asked
 * for scope "email" (else null); see VKServiceActivity. The replacement server accepts accessToken
 * for slogin with type "vk".
 */
public class VKAccessToken {

    public final String accessToken;
    public final String userId;
    public final String email;

    public VKAccessToken(String accessToken, String userId, String email) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = email;
    }
}
