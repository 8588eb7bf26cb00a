/*
 * Converts server JSON into balance history entries, currency names and pay system models, using
 * static methods that share one context field. parseSystemModel and parseCurrency also save their
 * results through Prefs. parseBalanceHistory reads the saved pay systems back through
 * getSystemById to name each transaction's system, so pay systems should be parsed and stored
 * before a history is parsed. Each method catches every exception, prints it and returns what it
 * had built so far.
 */
package com.ixdevia.app.cashpumpapi.parsers;

import android.content.Context;
import android.util.Log;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.BalanceModel;
import com.ixdevia.app.entity.Currencies;
import com.ixdevia.app.entity.Currency;
import com.ixdevia.app.entity.PaySystemModel;
import com.ixdevia.app.entity.PaySystemModels;
import com.ixdevia.app.utils.Prefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BalanceParser {
    /**
     * Set by parseBalanceHistory and parseCurrency and read by getSystemById, which takes no
     * context of its own; parseSystemModel leaves it unchanged.
     */
    private static Context ctx;

    /**
     * Builds one BalanceModel per element of "list"; a key that is missing or JSON null leaves its
     * setter uncalled. Null json or a body without "list" yields an empty list.
     */
    public static ArrayList<BalanceModel> parseBalanceHistory(String json, Context context) {
        ctx = context;
        ArrayList<BalanceModel> objects = new ArrayList<BalanceModel>();
        if (json != null) {
            try {

                JSONObject origin = new JSONObject(json);

                if (origin.has("list")) {
                    JSONArray array = origin.getJSONArray("list");
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        BalanceModel object = new BalanceModel();
                        JSONObject obj = array.getJSONObject(i);

                        // Both has() and !isNull() are checked because getString returns the text
                        // "null" for a JSON null, which the number parsing below would reject.
                        if (obj.has("id") && !obj.isNull("id")) {
                            object.setId(obj.getString("id"));
                        }
                        if (obj.has("money") && !obj.isNull("money")) {
                            object.setSumm(obj.getString("money"));
                        }
                        if (obj.has("transaction_currency") && !obj.isNull("transaction_currency")) {
                            object.setCurrency(obj.getString("transaction_currency"));
                        }
                        if (obj.has("transaction_status") && !obj.isNull("transaction_status")) {
                            // status, type, updated and transaction_system must be whole-number
                            // text; a bad value throws, which drops this entry and all later ones
                            // but keeps those already added.
                            object.setStatus(Integer.parseInt(obj.getString("transaction_status")));
                        }
                        if (obj.has("transaction_type") && !obj.isNull("transaction_type")) {
                            object.setType(Integer.parseInt(obj.getString("transaction_type")));
                        }
                        if (obj.has("updated") && !obj.isNull("updated")) {
                            object.setTimestamp(Long.parseLong(obj.getString("updated")));
                        }
                        if (obj.has("campaign") && !obj.isNull("campaign")) {
                            object.setCampaign(obj.getString("campaign"));
                        }
                        // The text is the pay system name, then the card number on a new line:
                        // system "2" stored as "Card" with card "1234567890" gives
                        // "Card\n1234567890". Cards of four or fewer characters are skipped, and
                        // an unknown system id leaves the name empty, so the text may start with a
                        // line break.
                        String descr = "";
                        if (obj.has("transaction_system") && !obj.isNull("transaction_system")) {
                            descr = getSystemById(Integer.parseInt(obj.getString("transaction_system")));
                        }
                        if (obj.has("transaction_card") && !obj.isNull("transaction_card") && obj.getString("transaction_card").length() > 4) {
                            descr += "\n" + obj.getString("transaction_card");
                        }

                        object.setText(descr);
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
     * Names each Currency from an element of the "currency" array as text, so a number or nested
     * object is stored as its string form. The list is saved with Prefs.setCurrencies only when
     * "currency" exists.
     */
    public static ArrayList<Currency> parseCurrency(String json, Context context) {
        ctx = context;
        ArrayList<Currency> objects = new ArrayList<Currency>();
        if (json != null) {
            try {

                JSONObject origin = new JSONObject(json);

                if (origin.has("currency")) {
                    JSONArray array = origin.getJSONArray("currency");
                    int size = array.length();
                    Log.d("initSpinners", "size = " + size);
                    for (int i = 0; i < size; i++) {
                        Currency object = new Currency();
                        object.setName(array.get(i).toString());
                        objects.add(object);
                    }
                    Currencies currencies = new Currencies();
                    Log.d("initSpinners", "curModels = " + objects.size());
                    currencies.setCurrencies(objects);
                    Prefs.setCurrencies(context, currencies);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return objects;
    }

    /**
     * Unlike the other two public methods it does not set ctx, so getSystemById keeps using the
     * context from an earlier call.
     */
    public static ArrayList<PaySystemModel> parseSystemModel(String json, Context context) {
        ArrayList<PaySystemModel> objects = new ArrayList<PaySystemModel>();
        if (json != null) {
            try {

                JSONObject origin = new JSONObject(json);

                if (origin.has("pay_systems")) {
                    JSONArray array = origin.getJSONArray("pay_systems");
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        PaySystemModel object = new PaySystemModel();
                        JSONObject obj = array.getJSONObject(i);

                        if (obj.has("id") && obj.getString("id") != null) {
                            object.setId(Integer.parseInt(obj.getString("id")));
                        }
                        if (obj.has("ps") && (obj.getString("ps") != null)) {
                            // The id is read first so this check sees it; pay system 5 takes its
                            // name from the app's R.string.wallet_phone resource instead of the
                            // "ps" text.
                            if (object.getId() == 5) {
                                object.setName(context.getString(R.string.wallet_phone));
                            } else {
                                object.setName(obj.getString("ps"));
                            }
                        }
                        objects.add(object);
                    }
                    PaySystemModels paySystemModels = new PaySystemModels();
                    Log.d("initSpinners", "payModels = " + objects.size());
                    paySystemModels.setPaySystemModels(objects);
                    // Saves the models that getSystemById later searches when naming history
                    // entries.
                    Prefs.setPayModelSystems(context, paySystemModels);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return objects;
    }

    /**
     * Linear search of the stored pay systems; returns the first matching name, or an empty string
     * when none matches.
     */
    private static String getSystemById(int id) {
        String system = "";
        ArrayList<PaySystemModel> paySystemModels = Prefs.getPayModelSystems(ctx).getPaySystemModels();
        for (PaySystemModel model : paySystemModels) {
            if (model.getId() == id) {
                system = model.getName();
                break;
            }
        }

        return system;
    }
}
