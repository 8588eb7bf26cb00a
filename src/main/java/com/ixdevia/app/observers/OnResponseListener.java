/*
 * Observer receiving each JSON answer tagged with its RequestHelper request type.
 */
package com.ixdevia.app.observers;

import com.ixdevia.app.server_api_new.RequestHelper;

import org.json.JSONObject;

public interface OnResponseListener {
    void onGetResponse(RequestHelper.RequestType type, JSONObject response);
}
