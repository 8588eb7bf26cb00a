/*
 * Parses a category list response into CategoryModel objects, one per element of the top-level
 * "list" array, and stores the response's top-level "updated" time in a static field of
 * CategoryModel. Any exception is printed and the categories built so far are returned.
 */
package com.ixdevia.app.cashpumpapi.parsers;

import com.ixdevia.app.entity.CategoryModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryParcer {
    public static ArrayList<CategoryModel> parseCategory(String json) {
        ArrayList<CategoryModel> objects = new ArrayList<CategoryModel>();
        if (json != null) {
            try {
                JSONObject origin = new JSONObject(json);

                if (origin.has("list")) {
                    JSONArray array = origin.getJSONArray("list");
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        CategoryModel object = new CategoryModel();
                        JSONObject obj = array.getJSONObject(i);
                        // has() guards getString, which throws for a missing key; the id must be
                        // integer text or the parse stops here.
                        if (obj.has("id") && obj.getString("id") != null) {
                            object.setId(Integer.parseInt(obj.getString("id")));
                        }
                        if (obj.has("name") && obj.getString("name") != null) {
                            object.setName(obj.getString("name"));
                        }
                        if (obj.has("image") && obj.getString("image") != null) {
                            object.setImage(obj.getString("image"));
                        }
                        if (obj.has("type") && obj.getString("type") != null) {
                            object.setType(obj.getString("type"));
                        }
                        objects.add(object);
                    }
                }
                // Read after the list, so an error in any entry also skips storing the updated
                // time.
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
