package com.facebook;

import org.json.JSONObject;

/** Stand-in for a Graph API response (sign-in service, not rebuilt): the answered JSON object. */
public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
