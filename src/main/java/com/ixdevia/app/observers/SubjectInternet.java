/*
 * Keeps OnInternetStateChangeListener observers and passes each state change to all of them.
 */
package com.ixdevia.app.observers;

public interface SubjectInternet {
    void registerObserver(OnInternetStateChangeListener o);

    void removeObserver(OnInternetStateChangeListener o);

    void notifyObservers(int state);
}
