/*
 * Turns connectivity broadcasts into 0/1 callbacks: onReceive checks the active network and passes
 * the result to every registered listener through notifyObservers. The listener list belongs to
 * this instance, so listeners must be registered on the same instance the system delivers to.
 */
package com.ixdevia.app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixdevia.app.observers.OnInternetStateChangeListener;
import com.ixdevia.app.observers.SubjectInternet;

import java.util.ArrayList;

/**
 * Registered at run time for CONNECTIVITY_ACTION by each screen; tells that screen's observers
 * 1 when a network is connected and 0 when none is.
 */
public class InternetReceiver extends BroadcastReceiver implements SubjectInternet {

    /**
     * Duplicates are kept, so a listener added twice is called twice; removeObserver takes out one
     * occurrence per call.
     */
    private ArrayList<OnInternetStateChangeListener> observers = new ArrayList<OnInternetStateChangeListener>();

    public InternetReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        notifyObservers(info != null && info.isConnected() ? 1 : 0);
    }

    @Override
    public void registerObserver(OnInternetStateChangeListener o) {
        observers.add(o);
    }

    @Override
    public void removeObserver(OnInternetStateChangeListener o) {
        observers.remove(o);
    }

    @Override
    public void notifyObservers(int state) {
        // Iterates over a copy, so a listener may remove itself inside its callback without a
        // ConcurrentModificationException.
        for (OnInternetStateChangeListener observer : new ArrayList<OnInternetStateChangeListener>(observers)) {
            observer.onInternetStateChange(state);
        }
    }
}
