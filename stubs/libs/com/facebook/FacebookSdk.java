package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK entry point (sign-in service, not rebuilt). The stand-in login
 * needs no app id, no network and no setup, so initialising does nothing.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
