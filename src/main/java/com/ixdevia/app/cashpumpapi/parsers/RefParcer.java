/*
 * Reads a referral summary from a JSON response into one RefModel.
 */
package com.ixdevia.app.cashpumpapi.parsers;

import com.ixdevia.app.entity.RefModel;

import org.json.JSONObject;

public class RefParcer {
    /**
     * Keys are read in a fixed order and the first failure stops the read: earlier fields stay
     * set, later ones keep their defaults. A null or unparseable response gives a default model.
     */
    public static RefModel parseRating(String response) {
        RefModel model = new RefModel();
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("link") && json.getString("link") != null) {

                    model.setLink(json.getString("link"));
                }
                if (json.has("balance")) {

                    // getInt also accepts numeric strings, so "25" stores 25; non-numeric text
                    // throws and is caught below.
                    model.setBalance(json.getInt("balance"));
                }
                if (json.has("clicks")) {

                    model.setClicks(json.getInt("clicks"));
                }
                if (json.has("regs")) {

                    model.setRegs(json.getInt("regs"));
                }
                if (json.has("promo_code")) {

                    model.setPromo(json.getString("promo_code"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return model;
    }
}
