/*
 * Parses JSON text that may be an object or an array, remembering which in the array flag, and
 * lets callers read it either way; getArray wraps a lone object into a one-element array.
 */
package com.ixdevia.app.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Отсюда удобно читать JSONObject и JSONArray
 */
public class JsonNode {
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private boolean array;

    public JsonNode(String data) {
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            // Object parsing failed, so retry as an array; if that also fails, as for plain text,
            // the array's JSONException is rethrown unchecked.
            try {
                jsonArray = new JSONArray(data);
                array = true;
            } catch (JSONException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    public JSONObject getObject() {
        return jsonObject;
    }

    public JSONArray getArray() {
        if (array) {
            return jsonArray;
        } else {
            // A fresh array is built on each call: for {"a":1} this returns [{"a":1}].
            JSONArray newArray = new JSONArray();
            newArray.put(jsonObject);
            return newArray;
        }
    }

    public boolean isArray() {
        return array;
    }

    @Override
    public String toString() {
        if (isArray()) {
            if (jsonArray == null) {
                return null;
            }
            return jsonArray.toString();
        } else {
            if (jsonObject == null) {
                return null;
            }
            return jsonObject.toString();
        }
    }
}
