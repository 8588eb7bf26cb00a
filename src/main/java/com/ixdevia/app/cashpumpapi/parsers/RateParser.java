/*
 * Turns the "list" array of a rating response into RateModel entries, one per array item, kept in
 * array order.
 */
package com.ixdevia.app.cashpumpapi.parsers;

import com.ixdevia.app.entity.RateModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateParser {
    /**
     * Returns an empty list for a null, malformed or list-less response. Because the catch takes
     * any Exception, a non-numeric id also ends the loop without an error reaching the caller, and
     * the entries added before it are returned.
     */
    public static ArrayList<RateModel> parseRating(String response) {
        ArrayList<RateModel> rates = new ArrayList<>();
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);

                if (json.has("list")) {
                    JSONArray array = json.getJSONArray("list");
                    int size = array.length();

                    for (int i = 0; i < size; i++) {
                        RateModel rate = new RateModel();
                        JSONObject rate_obj = array.getJSONObject(i);
                        if (rate_obj.has("id") && rate_obj.getString("id") != null) {
                            String id = rate_obj.getString("id");

                            // The id is parsed to a long, so "305" becomes 305L.
                            rate.setId(Long.parseLong(id));
                        }
                        if (rate_obj.has("nickname") && rate_obj.getString("nickname") != null) {

                            rate.setNickname(rate_obj.getString("nickname"));
                        }
                        // rating_position is stored as text through setRate, and photo through
                        // setLogo, without conversion.
                        if (rate_obj.has("rating_position") && rate_obj.getString("rating_position") != null) {

                            rate.setRate(rate_obj.getString("rating_position"));
                        }
                        if (rate_obj.has("photo") && rate_obj.getString("photo") != null) {

                            rate.setLogo(rate_obj.getString("photo"));
                        }

                        rates.add(rate);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rates;
    }
}
