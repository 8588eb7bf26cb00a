/*
 * Turns server JSON lists into CPObject lists, with one static method per list kind, each reading
 * the entries of the top-level "list" array. The four parsers share the same loop and guards but
 * differ in keys: parseCPIList reads image_logo, reqdays and status_my; parseCPAList reads image,
 * hold and status_my; the two state parsers read status and created and accept both hold and
 * reqdays. Each catches every exception, prints it and returns the entries completed before the
 * failure, so a malformed field in entry n drops entry n and every entry after it.
 */
package com.ixdevia.app.cashpumpapi.parsers;

import android.util.Log;

import com.ixdevia.app.entity.CPObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListCPParser {

    /**
     * Returns an empty list for null json, for a body without "list", or when the body is not a
     * JSON object.
     */
    public static ArrayList<CPObject> parseCPIList(String json) {
        ArrayList<CPObject> objects = new ArrayList<CPObject>();
        if (json != null) {
            try {

                JSONObject origin = new JSONObject(json);
                if (origin.has("list")) {
                    JSONArray array = origin.getJSONArray("list");
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        CPObject object = new CPObject();
                        JSONObject obj = array.getJSONObject(i);
                        // The has() check guards getString, which throws for a missing key;
                        // getString also returns JSON numbers as text, so Long.parseLong accepts
                        // both "42" and 42.
                        if (obj.has("id") && obj.getString("id") != null) {
                            object.setId(Long.parseLong(obj.getString("id")));
                        }
                        // Only the text "1", sent as a string or as the number 1, marks a like;
                        // "true", "0" or a missing key leave the CPObject default.
                        if (obj.has("like") && obj.getString("like") != null && obj.getString("like").equals("1")) {
                            object.setHaslike(true);
                        }
                        // was_opened counts as set when its text is longer than four characters: a
                        // timestamp such as "1500000000" marks the entry opened, while "0", "" or
                        // a JSON null, read as "null" with four characters, do not.
                        if (obj.has("was_opened") && obj.getString("was_opened").length() > 4) {
                            object.setWasOpen(true);
                        }
                        if (obj.has("title") && obj.getString("title") != null) {
                            object.setTitle(obj.getString("title"));
                        }
                        if (obj.has("descr") && obj.getString("descr") != null) {
                            object.setDescr(obj.getString("descr"));
                        }
                        if (obj.has("reward") && obj.getString("reward") != null) {
                            object.setReward(obj.getString("reward"));
                        }
                        if (obj.has("image_logo") && obj.getString("image_logo") != null) {
                            object.setImage(obj.getString("image_logo"));
                        }
                        if (obj.has("point") && obj.getString("point") != null) {
                            object.setPoint(obj.getString("point"));
                        }
                        if (obj.has("category_id") && obj.getString("category_id") != null) {
                            // category_id, reqdays, status_my and test must be integer text; an
                            // empty string or a fraction throws NumberFormatException and ends the
                            // whole parse.
                            object.setCategory_id(Integer.parseInt(obj.getString("category_id")));
                        }
                        if (obj.has("reqdays") && obj.getString("reqdays") != null) {
                            object.setReqdays(Integer.parseInt(obj.getString("reqdays")));
                        }
                        if (obj.has("status_my") && obj.getString("status_my") != null) {
                            object.setStatus(Integer.parseInt(obj.getString("status_my")));
                        }
                        if (obj.has("test") && obj.getString("test") != null) {
                            object.setTest(Integer.parseInt(obj.getString("test")));
                        }
                        // Added only after every field is read, so an entry that throws midway
                        // never reaches the list.
                        objects.add(object);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return objects;
    }

    /**
     * Returns true for any package name without examining the argument; unlike the parsers it is
     * an instance method.
     */
    public boolean wasInstalled(String packageName) {
        return true;
    }

    /**
     * Same loop as parseCPIList, but the image comes from "image" and the required days come from
     * "hold".
     */
    public static ArrayList<CPObject> parseCPAList(String json) {
        ArrayList<CPObject> objects = new ArrayList<CPObject>();
        if (json != null) {
            try {

                JSONObject origin = new JSONObject(json);

                if (origin.has("list")) {
                    JSONArray array = origin.getJSONArray("list");
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        CPObject object = new CPObject();
                        JSONObject obj = array.getJSONObject(i);
                        if (obj.has("id") && obj.getString("id") != null) {
                            object.setId(Long.parseLong(obj.getString("id")));
                        }
                        if (obj.has("like") && obj.getString("like") != null && obj.getString("like").equals("1")) {
                            object.setHaslike(true);
                        }
                        if (obj.has("was_opened") && obj.getString("was_opened").length() > 4) {
                            object.setWasOpen(true);
                        }
                        if (obj.has("title") && obj.getString("title") != null) {
                            object.setTitle(obj.getString("title"));
                        }
                        if (obj.has("descr") && obj.getString("descr") != null) {
                            object.setDescr(obj.getString("descr"));
                        }
                        if (obj.has("reward") && obj.getString("reward") != null) {
                            object.setReward(obj.getString("reward"));
                        }
                        if (obj.has("image") && obj.getString("image") != null) {
                            object.setImage(obj.getString("image"));
                        }
                        if (obj.has("category_id") && obj.getString("category_id") != null) {
                            object.setCategory_id(Integer.parseInt(obj.getString("category_id")));
                        }
                        if (obj.has("hold") && obj.getString("hold") != null) {
                            // hold is stored through setReqdays, so callers read it the same way
                            // as reqdays from parseCPIList.
                            object.setReqdays(Integer.parseInt(obj.getString("hold")));
                        }
                        if (obj.has("point") && obj.getString("point") != null) {
                            object.setPoint(obj.getString("point"));
                        }
                        if (obj.has("status_my") && obj.getString("status_my") != null) {
                            object.setStatus(Integer.parseInt(obj.getString("status_my")));
                        }
                        if (obj.has("test") && obj.getString("test") != null) {
                            object.setTest(Integer.parseInt(obj.getString("test")));
                        }
                        objects.add(object);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return objects;
    }

    /**
     * Parses a status list: it reads "status" and "created" instead of status_my, and reads no
     * "like" key.
     */
    public static ArrayList<CPObject> parseCPIStateList(String json) {
        ArrayList<CPObject> objects = new ArrayList<CPObject>();
        if (json != null) {
            try {

                JSONObject origin = new JSONObject(json);

                if (origin.has("list")) {
                    JSONArray array = origin.getJSONArray("list");
                    int size = array.length();
                    Log.d("STATUS_CP_SIZE", "JSON_SIZE " + " =" + size);
                    for (int i = 0; i < size; i++) {
                        CPObject object = new CPObject();
                        JSONObject obj = array.getJSONObject(i);
                        if (obj.has("id") && obj.getString("id") != null) {
                            object.setId(Long.parseLong(obj.getString("id")));
                        }
                        // A was_opened on the top-level object, not on the entry, marks every
                        // entry in the list as opened; the per-entry check below can only set the
                        // flag, never clear it.
                        if (origin.has("was_opened") && origin.getString("was_opened").length() > 4) {
                            object.setWasOpen(true);
                        }
                        if (obj.has("was_opened") && obj.getString("was_opened").length() > 4) {
                            object.setWasOpen(true);
                        }
                        if (obj.has("title") && obj.getString("title") != null) {
                            object.setTitle(obj.getString("title"));
                        }
                        if (obj.has("descr") && obj.getString("descr") != null) {
                            object.setDescr(obj.getString("descr"));
                        }
                        if (obj.has("reward") && obj.getString("reward") != null) {
                            object.setReward(obj.getString("reward"));
                        }
                        if (obj.has("image_logo") && obj.getString("image_logo") != null) {
                            object.setImage(obj.getString("image_logo"));
                        }
                        if (obj.has("category_id") && obj.getString("category_id") != null) {
                            object.setCategory_id(Integer.parseInt(obj.getString("category_id")));
                        }
                        if (obj.has("hold") && obj.getString("hold") != null) {
                            object.setReqdays(Integer.parseInt(obj.getString("hold")));
                        }
                        // Read after hold, so when an entry carries both keys the reqdays value
                        // wins; for example hold "7" and reqdays "14" leave 14.
                        if (obj.has("reqdays") && obj.getString("reqdays") != null) {
                            object.setReqdays(Integer.parseInt(obj.getString("reqdays")));
                        }
                        if (obj.has("status") && obj.getString("status") != null) {
                            object.setStatus(Integer.parseInt(obj.getString("status")));
                        }
                        if (obj.has("created") && obj.getString("created") != null) {
                            // created must be whole-number text because it goes through
                            // Long.parseLong.
                            object.setCreated(Long.parseLong(obj.getString("created")));
                        }
                        if (obj.has("test") && obj.getString("test") != null) {
                            object.setTest(Integer.parseInt(obj.getString("test")));
                        }

                        objects.add(object);
                    }
                    Log.d("STATUS_CP_SIZE", objects.size() + "");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Logs the final count even when parsing failed or json was null, so a zero here can mean
        // either case.
        Log.d("STATUS_CP_SIZE", "objects = " + objects.size());
        return objects;
    }

    /**
     * Like parseCPIStateList, but it reads "like", takes the image from "image" and checks
     * was_opened only on each entry.
     */
    public static ArrayList<CPObject> parseCPAStateList(String json) {
        ArrayList<CPObject> objects = new ArrayList<CPObject>();
        if (json != null) {
            try {

                JSONObject origin = new JSONObject(json);

                if (origin.has("list")) {
                    JSONArray array = origin.getJSONArray("list");
                    int size = array.length();
                    Log.d("STATUS_CP_SIZE", "JSON_SIZE " + " =" + size);
                    for (int i = 0; i < size; i++) {
                        CPObject object = new CPObject();
                        JSONObject obj = array.getJSONObject(i);
                        if (obj.has("id") && obj.getString("id") != null) {
                            object.setId(Long.parseLong(obj.getString("id")));
                        }
                        if (obj.has("like") && obj.getString("like") != null && obj.getString("like").equals("1")) {
                            object.setHaslike(true);
                        }
                        if (obj.has("was_opened") && obj.getString("was_opened").length() > 4) {
                            object.setWasOpen(true);
                        }
                        if (obj.has("title") && obj.getString("title") != null) {
                            object.setTitle(obj.getString("title"));
                        }
                        if (obj.has("descr") && obj.getString("descr") != null) {
                            object.setDescr(obj.getString("descr"));
                        }
                        if (obj.has("reward") && obj.getString("reward") != null) {
                            object.setReward(obj.getString("reward"));
                        }
                        if (obj.has("image") && obj.getString("image") != null) {
                            object.setImage(obj.getString("image"));
                        }
                        if (obj.has("category_id") && obj.getString("category_id") != null) {
                            object.setCategory_id(Integer.parseInt(obj.getString("category_id")));
                        }
                        if (obj.has("hold") && obj.getString("hold") != null) {
                            object.setReqdays(Integer.parseInt(obj.getString("hold")));
                        }
                        if (obj.has("reqdays") && obj.getString("reqdays") != null) {
                            // When an entry has both hold and reqdays, this later read overwrites
                            // the hold value.
                            object.setReqdays(Integer.parseInt(obj.getString("reqdays")));
                        }
                        if (obj.has("status") && obj.getString("status") != null) {
                            object.setStatus(Integer.parseInt(obj.getString("status")));
                        }
                        if (obj.has("created") && obj.getString("created") != null) {
                            object.setCreated(Long.parseLong(obj.getString("created")));
                        }
                        if (obj.has("test") && obj.getString("test") != null) {
                            object.setTest(Integer.parseInt(obj.getString("test")));
                        }
                        objects.add(object);
                    }
                    Log.d("STATUS_CP_SIZE", objects.size() + "");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("STATUS_CP_SIZE", "objects = " + objects.size());
        return objects;
    }
}
