/*
 * Turns server responses into usable values: getResponseBody drains a Retrofit response body into
 * one string that deserializeResponseToJSONObject or getError can parse, and getLangById maps the
 * language index stored by Prefs to a code. IOExceptions and JSON parse errors are caught here,
 * falling back to partial text, an empty JSONObject or 0.
 */
package com.ixdevia.app.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class ApiUtils {

    public static String getResponseBody(Response response){
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
            String line = null;
            try {
                // readLine drops line breaks, so a body "a\nb" returns "ab"; an IOException
                // mid-read keeps the lines appended so far.
                while ((line = reader.readLine()) != null){
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch (IOException e){
            e.printStackTrace();
        } finally {
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Возвращает код языка по сохранённому индексу языка
     * @param context
     * @return "ru", "en" или пустая строка
     */
    public static String getLangById(Context context){
        String lang = "";
        switch (Prefs.getLanguage(context)){
            case 0 :
                lang = "ru";
                break;
            case 1:
                lang = "en";
                break;
        }
        return lang;
    }

    public static JSONObject deserializeResponseToJSONObject(String response) {
        JSONObject jsonObject;
        try {
            // Null input raises NullPointerException and bad JSON a JSONException; both are caught
            // below and give an empty object instead of null.
            jsonObject = new JSONObject(response);
        } catch (NullPointerException | JSONException e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    public static int  getError(String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
        } catch (NullPointerException | JSONException e) {
            jsonObject = new JSONObject();
        }

        if (jsonObject.has("error")) {
            // optInt gives 0 for a non-numeric value, so {"error":1146} returns 1146 while
            // {"error":"x"} returns 0, the same as a body without the key.
            return jsonObject.optInt("error");
        }else {
            return 0;
        }
    }
}
