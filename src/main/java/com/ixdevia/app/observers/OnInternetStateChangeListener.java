/*
 * Observer that a SubjectInternet tells about connectivity changes.
 */
package com.ixdevia.app.observers;

/**
 * state: 1 online, 0 offline.
 */
public interface OnInternetStateChangeListener {
    void onInternetStateChange(int state);
}
