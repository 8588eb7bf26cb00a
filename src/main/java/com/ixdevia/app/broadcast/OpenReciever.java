/*
 * Receives broadcasts and only logs them; although it extends WakefulBroadcastReceiver, it starts
 * no service and takes no wake lock.
 */
package com.ixdevia.app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class OpenReciever extends WakefulBroadcastReceiver {

    public static final String TAG = "OpenReciever";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
    }
}
