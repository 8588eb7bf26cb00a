package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK SDK entry point (sign-in service, not rebuilt). login starts the stand-in
 * VKServiceActivity for result from the activity; the activity's onActivityResult hands the result
 * to onActivityResult, which calls back onResult with a VKAccessToken ("vk-" + the stand-in
 * account id, see VKServiceActivity) or onError with VKError.VK_CANCELED.
 */
public final class VKSdk {

    public static final int LOGIN_REQUEST_CODE = 0x564b;

    private VKSdk() {
    }

    /** The stand-in needs no app id and no setup. */
    public static void initialize(Context context) {
    }

    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent(activity, VKServiceActivity.class)
                .putExtra(VKServiceActivity.EXTRA_SCOPE, scope);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** Returns false when the result is not a VK login result, so the caller handles it itself. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                           VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        String token = data != null ? data.getStringExtra(VKServiceActivity.EXTRA_ACCESS_TOKEN) : null;
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.onResult(new VKAccessToken(token,
                    data.getStringExtra(VKServiceActivity.EXTRA_USER_ID),
                    data.getStringExtra(VKServiceActivity.EXTRA_EMAIL)));
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED, "Login canceled"));
        }
        return true;
    }
}
