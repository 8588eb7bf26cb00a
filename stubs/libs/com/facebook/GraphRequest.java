package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Graph API "/me" request (sign-in service, not rebuilt). It answers from the
 * stand-in account that signed in (AccessToken user id, current Profile names), without network.
 * Of the "fields" parameter it fills id, first_name, last_name and name; fields the stand-in
 * account does not hold (birthday, email, ...) are left out, as the Graph API leaves out unset ones.
 * The callback runs on the main thread.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // Built synchronously here, so a JSONException escapes executeAsync as a
        // FacebookException, where the SDK reports request failures through the response's error.
        final JSONObject me = answerMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    private JSONObject answerMe() {
        String fields = parameters.getString("fields", "id,name");
        Profile profile = Profile.getCurrentProfile();
        // A Profile of another id is ignored, leaving only id, where the Graph API would return
        // that user's names.
        if (profile != null && !profile.getId().equals(accessToken.getUserId())) {
            profile = null;
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    me.put("id", accessToken.getUserId());
                } else if (profile != null && field.equals("first_name")) {
                    me.put("first_name", profile.getFirstName());
                } else if (profile != null && field.equals("last_name")) {
                    me.put("last_name", profile.getLastName());
                } else if (profile != null && field.equals("name")) {
                    me.put("name", profile.getFirstName() + " " + profile.getLastName());
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
        return me;
    }
}
