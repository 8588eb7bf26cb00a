/*
 * Builds a list of PushModel entries from the "push_list" array of a JSON response, copying each
 * item's keys as plain strings.
 */
package com.ixdevia.app.cashpumpapi.parsers;

import com.ixdevia.app.entity.PushModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHistoryParser {

    /**
     * Returns an empty list when response is null, is not valid JSON or has no "push_list" array;
     * a JSONException from a later item stops the loop, and the items added before it are
     * returned.
     */
    public static ArrayList<PushModel> parsePushList(String response) {
        ArrayList<PushModel> objects = new ArrayList<>();
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);

                if (json.has("push_list")) {
                    JSONArray array = json.getJSONArray("push_list");
                    int size = array.length();

                    for (int i = 0; i < size; i++) {
                        PushModel object = new PushModel();
                        JSONObject obj = array.getJSONObject(i);

                        // Every field is kept as text, so a numeric id such as 12 is stored as
                        // "12"; absent keys leave the model's defaults.
                        if (obj.has("id") && obj.getString("id") != null) {
                            object.setId(obj.getString("id"));
                        }
                        if (obj.has("text") && obj.getString("text") != null) {
                            object.setText(obj.getString("text"));
                        }
                        if (obj.has("type") && obj.getString("type") != null) {
                            object.setType(obj.getString("type"));
                        }
                        if (obj.has("country") && obj.getString("country") != null) {
                            object.setCountry(obj.getString("country"));
                        }
                        if (obj.has("app") && obj.getString("app") != null) {
                            object.setApp(obj.getString("app"));
                        }
                        if (obj.has("created") && obj.getString("created") != null) {
                            object.setCreated(obj.getString("created"));
                        }

                        // Each array item is added even if none of its keys were present.
                        objects.add(object);
                    }

                    return objects;
                }
            } catch (JSONException e) {
            }
        }
        return objects;
    }
}
