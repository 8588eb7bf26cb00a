/*
 * Reacts to any broadcast by starting InstallPackageService with a new explicit intent, passing on
 * none of the received intent's action or extras.
 */
package com.ixdevia.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdevia.app.service.InstallPackageService;

public class InstallPackageReceiver extends BroadcastReceiver {

    public static final String TAG = "InstallPackageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, InstallPackageService.class);
        context.startService(serviceIntent);
    }

}
