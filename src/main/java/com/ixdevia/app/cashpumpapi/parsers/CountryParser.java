/*
 * Parses a country list into Country objects from the "list" array, taking the id from country_id,
 * the name from title_ru and the flag from flag. Any exception is printed and the countries built
 * so far are returned.
 */
package com.ixdevia.app.cashpumpapi.parsers;

import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.Country;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryParser {

    public static ArrayList<Country> parseCountry(String json) {
        ArrayList<Country> objects = new ArrayList<Country>();
        if (json != null) {
            try {
                JSONObject origin = new JSONObject(json);

                if (origin.has("list")) {
                    JSONArray array = origin.getJSONArray("list");
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        Country object = new Country();
                        JSONObject obj = array.getJSONObject(i);
                        if (obj.has("country_id") && obj.getString("country_id") != null) {
                            // country_id must be integer text; anything else throws and ends the
                            // parse, dropping this entry and all later ones.
                            object.setId(Integer.parseInt(obj.getString("country_id")));
                        }
                        if (obj.has("title_ru") && obj.getString("title_ru") != null) {
                            object.setName(obj.getString("title_ru"));
                        }
                        if (obj.has("flag") && obj.getString("flag") != null) {
                            object.setFlag(obj.getString("flag"));
                        }
                        objects.add(object);
                    }
                }
                // The top-level updated value goes to CategoryModel.setUpdated, the same static
                // that CategoryParcer sets, so whichever of the two parsers ran last decides its
                // value.
                if (origin.has("updated")) {
                    CategoryModel.setUpdated(Long.parseLong(origin.getString("updated")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return objects;
    }
}
