package com.facebook.appevents;

import android.content.Context;

/** Stand-in for Facebook app-event logging (analytics service, not rebuilt): it records nothing. */
public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
