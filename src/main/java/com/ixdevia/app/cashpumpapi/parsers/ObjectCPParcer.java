/*
 * Turns a JSON response into one CPObject, through two entry points that read different key sets
 * from the same "profile" layout. Each method starts from a fresh CPObject and copies each
 * "profile" key it recognizes through the matching setter. It reads "status" from the top level
 * and finishes with the required "countries" array. Numeric fields are read with getString and
 * then parsed, so whole JSON numbers and numeric strings are both accepted. A JSONException ends
 * the read early but still returns the partly filled object; number format errors are not caught
 * there, except for "checkres" in parseCPAObject.
 */
package com.ixdevia.app.cashpumpapi.parsers;

import android.util.Log;

import com.ixdevia.app.entity.CPObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both parsers are static and share only the TAG constant, so callers use them through the class
 * name.
 */
public class ObjectCPParcer {

    /**
     * Tag for the debug line each parser logs after reading status.
     */
    public static final String TAG = "ObjectCPParcer";


    /**
     * Reads the layout whose "profile" carries keys such as "like", "hold", "checkres",
     * "actiontype" and "installed". A null response, text that is not a JSON object, or a missing
     * "profile" all return a default CPObject; otherwise fields are filled in the order below
     * until the end or the first JSONException.
     */
    public static CPObject parseCPAObject(String response) {
        CPObject object = new CPObject();
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("profile")) {
                    JSONObject profile_obj = json.getJSONObject("profile");

                    // The id is stored as a long, so "42" becomes 42L; a non-numeric id throws
                    // NumberFormatException out of this method, because the outer catch handles
                    // only JSONException.
                    if (profile_obj.has("id") && profile_obj.getString("id") != null) {
                        String id = profile_obj.getString("id");

                        object.setId(Long.parseLong(id));
                    }
                        // Only the exact text "1" sets the like flag; "0" or any other value
                        // leaves the CPObject default.
                        if (profile_obj.has("like") && profile_obj.getString("like") != null) {
                            if (profile_obj.getString("like").equals("1")) {
                                object.setHaslike(true);
                            }
                        }
                    if (profile_obj.has("title") && profile_obj.getString("title") != null) {
                        object.setTitle(profile_obj.getString("title"));
                    }
                    if (profile_obj.has("descr") && profile_obj.getString("descr") != null) {
                        object.setDescr(profile_obj.getString("descr"));
                    }
                    if (profile_obj.has("reward") && profile_obj.getString("reward") != null) {
                        object.setReward(profile_obj.getString("reward"));
                    }
                    if (profile_obj.has("image") && profile_obj.getString("image") != null) {
                        object.setImage(profile_obj.getString("image"));
                    }

                    if (profile_obj.has("category_id") && profile_obj.getString("category_id") != null) {
                        object.setCategory_id(Integer.parseInt(profile_obj.getString("category_id")));
                    }
                    // The "hold" value is stored as required days, the same field parseCPIObject
                    // fills from "reqdays".
                    if (profile_obj.has("hold") && profile_obj.getString("hold") != null) {
                        int i = Integer.parseInt(profile_obj.getString("hold"));
                        object.setReqdays(i);
                    }
                    if (profile_obj.has("checkres") && profile_obj.getString("checkres") != null) {
                        // Unlike the other numeric keys, "checkres" has its own catch, so a value
                        // such as "abc" is printed and skipped and parsing goes on with "link".
                        try {
                            int i = Integer.parseInt(profile_obj.getString("checkres"));
                            object.setCheckres(i);
                        } catch (NumberFormatException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (profile_obj.has("link") && profile_obj.getString("link") != null) {

                        object.setLink(profile_obj.getString("link"));
                    }
                    if (profile_obj.has("start") && profile_obj.getString("start") != null) {

                        object.setStart(Long.parseLong(profile_obj.getString("start")));
                    }
                    if (profile_obj.has("finish") && profile_obj.getString("finish") != null) {

                        object.setFinish(Long.parseLong(profile_obj.getString("finish")));
                    }
                    if (profile_obj.has("modering") && profile_obj.getString("modering") != null) {
                        int i = Integer.parseInt(profile_obj.getString("modering"));
                        object.setModering(i);
                    }
                    if (profile_obj.has("point") && profile_obj.getString("point") != null) {

                        object.setPoint(profile_obj.getString("point"));
                    }
                    if (profile_obj.has("actiontype") && profile_obj.getString("actiontype") != null) {
                        int i = Integer.parseInt(profile_obj.getString("actiontype"));
                        object.setActiontype(i);
                    }
                    if (profile_obj.has("installed") && profile_obj.getString("installed") != null) {
                        int i = Integer.parseInt(profile_obj.getString("installed"));
                        object.setInstalled(i);
                    }
                    if (profile_obj.has("created") && profile_obj.getString("created") != null) {

                        object.setCreated(Long.parseLong(profile_obj.getString("created")));
                    }
                    // Status comes from the top-level object, not from "profile", yet is read only
                    // when a profile exists; without one it stays at its default.
                    if (json.has("status") && json.getString("status") != null) {
                        int i = Integer.parseInt(json.getString("status"));
                        object.setStatus(i);
                    }
                    if (profile_obj.has("image_logo") && profile_obj.getString("image_logo") != null) {

                        object.setLogo(profile_obj.getString("image_logo"));
                    }
                    // optString returns the value as text, and only text longer than four
                    // characters sets the flag, so "0", "1" or a JSON null read back as "null"
                    // leave it unset.
                    if (profile_obj.has("was_opened") && profile_obj.optString("was_opened").length() > 4) {
                            object.setWasOpen(true);
                        }
                    if (profile_obj.has("users_id") && profile_obj.getString("users_id") != null) {
                        object.setUsersId((profile_obj.getString("users_id")));
                    }
                    if (profile_obj.has("test") && profile_obj.getString("test") != null) {
                        int i = Integer.parseInt(profile_obj.getString("test"));
                        object.setTest(i);
                    }

                    Log.d(TAG, "status = "+ object.getStatus());

                    ArrayList<Integer> counties = new ArrayList<>();
                    // "countries" is required: if it is absent getJSONArray throws JSONException,
                    // the catch below runs, and the object keeps every field set above but gets no
                    // country list.
                    JSONArray jsonCounties = profile_obj.getJSONArray("countries");
                    for (int ii = 0; ii < jsonCounties.length(); ii++){
                        // Each element goes through toString before parsing, so [3, "7"] yields
                        // [3, 7]; a fractional entry like 1.5 becomes "1.5" and throws
                        // NumberFormatException.
                        counties.add(Integer.parseInt(jsonCounties.get(ii).toString()));
                    }
                    object.setCounties(counties);

                }
            } catch (JSONException e) {
                // Only JSON structure errors are caught and printed here; the partly filled object
                // is still returned below.
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Reads the other layout: "was_opened" and "was_installed" sit at the top level, and "profile"
     * adds "search", "review", "reqdays", "for_install" and "package" in place of the like, hold
     * and check keys. Defaults and early-stop rules match parseCPAObject.
     */
    public static CPObject parseCPIObject(String response) {
        CPObject object = new CPObject();
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // These two flags are set even when there is no "profile"; any text other than
                // "0", for example "1", counts as true, and a missing key leaves the default.
                if (json.has("was_opened")) {
                    if (!json.getString("was_opened").equals("0")) {
                        object.setWasOpen(true);
                    }else {
                        object.setWasOpen(false);
                    }
                }
                if (json.has("was_installed")) {
                    if (!json.getString("was_installed").equals("0")) {
                        object.setWasIntalled(true);
                    }else {
                        object.setWasIntalled(false);
                    }
                }
                if (json.has("profile")) {
                    JSONObject profile_obj = json.getJSONObject("profile");

                    if (profile_obj.has("id") && profile_obj.getString("id") != null) {
                        String id = profile_obj.getString("id");

                        object.setId(Long.parseLong(id));
                    }
                        if (profile_obj.has("title") && profile_obj.getString("title") != null) {
                        object.setTitle(profile_obj.getString("title"));
                    }
                    if (profile_obj.has("descr") && profile_obj.getString("descr") != null) {
                        object.setDescr(profile_obj.getString("descr"));
                    }
                    if (profile_obj.has("reward") && profile_obj.getString("reward") != null) {
                        object.setReward(profile_obj.getString("reward"));
                    }
                    if (profile_obj.has("point") && profile_obj.getString("point") != null) {
                        object.setPoint(profile_obj.getString("point"));
                    }
                    if (profile_obj.has("search") && profile_obj.getString("search") != null) {
                        // getString returns a JSON null as the text "null", so this check keeps
                        // that text out of the search field.
                        if (!profile_obj.getString("search").equals("null")) {
                            object.setSearch(profile_obj.getString("search"));
                        }
                    }
                    if (profile_obj.has("review") && profile_obj.getString("review") != null) {
                        // Same null guard as search, then review is parsed as an int; non-numeric
                        // text throws NumberFormatException out of the method.
                        if (!profile_obj.getString("review").equals("null")) {
                            object.setReview(Integer.parseInt(profile_obj.getString("review")));
                        }
                    }
                    if (profile_obj.has("image") && profile_obj.getString("image") != null) {
                        object.setImage(profile_obj.getString("image"));
                    }

                    if (profile_obj.has("category_id") && profile_obj.getString("category_id") != null) {
                        object.setCategory_id(Integer.parseInt(profile_obj.getString("category_id")));
                    }
                    // Required days come from "reqdays" here, whereas parseCPAObject takes them
                    // from "hold".
                    if (profile_obj.has("reqdays") && profile_obj.getString("reqdays") != null) {
                        int i = Integer.parseInt(profile_obj.getString("reqdays"));
                        object.setReqdays(i);
                    }

                    if (profile_obj.has("start") && profile_obj.getString("start") != null) {

                        object.setStart(Long.parseLong(profile_obj.getString("start")));
                    }
                    if (profile_obj.has("finish") && profile_obj.getString("finish") != null) {

                        object.setFinish(Long.parseLong(profile_obj.getString("finish")));
                    }
                    if (profile_obj.has("modering") && profile_obj.getString("modering") != null) {
                        int i = Integer.parseInt(profile_obj.getString("modering"));
                        object.setModering(i);
                    }
                    if (profile_obj.has("for_install") && profile_obj.getString("for_install") != null) {
                        object.setForInstall(Long.parseLong(profile_obj.getString("for_install")));
                    }
                    if (profile_obj.has("link") && profile_obj.getString("link") != null) {

                        object.setLink(profile_obj.getString("link"));
                    }
                    if (profile_obj.has("created") && profile_obj.getString("created") != null) {

                        object.setCreated(Long.parseLong(profile_obj.getString("created")));
                    }
                    // As in parseCPAObject, status comes from the top level and is read only
                    // inside the profile branch.
                    if (json.has("status") && json.getString("status") != null) {
                        int i = Integer.parseInt(json.getString("status"));
                        object.setStatus(i);
                    }
                    if (profile_obj.has("package") && profile_obj.getString("package") != null) {

                            object.setPakage(profile_obj.getString("package"));
                        }
                    if (profile_obj.has("image_logo") && profile_obj.getString("image_logo") != null) {

                        object.setLogo(profile_obj.getString("image_logo"));
                    }
                    if (profile_obj.has("users_id") && profile_obj.getString("users_id") != null) {
                        object.setUsersId((profile_obj.getString("users_id")));
                    }
                    if (profile_obj.has("test") && profile_obj.getString("test") != null) {
                        int i = Integer.parseInt(profile_obj.getString("test"));
                        object.setTest(i);
                    }

                    Log.d(TAG, "status = "+ object.getStatus());

                    ArrayList<Integer> counties = new ArrayList<>();
                    // The same required "countries" array closes the read; if it is absent the
                    // catch runs after everything above, status included, has been set.
                    JSONArray jsonCounties = profile_obj.getJSONArray("countries");
                    for (int ii = 0; ii < jsonCounties.length(); ii++){
                        counties.add(Integer.parseInt(jsonCounties.get(ii).toString()));
                    }
                    object.setCounties(counties);

                }
            } catch (JSONException e) {
                // A JSONException keeps the was_opened and was_installed flags and whatever
                // profile fields were set before it.
                e.printStackTrace();
            }
        }
        return object;
    }



}
