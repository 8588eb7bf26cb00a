/*
 * Registers an InternetReceiver for connectivity broadcasts and adds a listener as its observer.
 * It then sends three broadcasts while changing the active network in the shadow
 * ConnectivityManager. A connected Wi-Fi network must be reported as 1 and no active network as 0.
 * The third broadcast follows removeObserver, so the recorded list must be exactly [1, 0], and a
 * third entry would mean the removed listener was still called.
 */
package com.ixdevia.app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixdevia.app.observers.OnInternetStateChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InternetReceiverTest {

    @Test
    public void observersHearOneWhenConnectedAndZeroWhenNot() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final List<Integer> states = new ArrayList<>();
        OnInternetStateChangeListener listener = new OnInternetStateChangeListener() {
            @Override
            public void onInternetStateChange(int state) {
                states.add(state);
            }
        };
        InternetReceiver receiver = new InternetReceiver();
        // Both steps are needed: the context delivers the broadcast to the receiver, and the
        // receiver passes the state on to its observers.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receiver.registerObserver(listener);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so each is drained before the network state
        // is changed for the next one.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        receiver.removeObserver(listener);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.Arrays.asList(1, 0), states);
    }
}
