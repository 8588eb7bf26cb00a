/*
 * Subject side of the request observers: listeners register here, and notifyObservers hands each
 * one the request type and its JSON answer.
 */
package com.ixdevia.app.observers;

import com.ixdevia.app.server_api_new.RequestHelper;

import org.json.JSONObject;

public interface SubjectRequest {
    void registerObserver(OnResponseListener o);

    void removeObserver(OnResponseListener o);

    void notifyObservers(RequestHelper.RequestType type, JSONObject jsonObject);
}
