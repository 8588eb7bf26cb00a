/*
 * Wraps a list of PaySystemModel entries; the getter returns the held list itself, not a copy.
 */
package com.ixdevia.app.entity;

import java.util.ArrayList;

public class PaySystemModels {
    ArrayList<PaySystemModel> paySystemModels;

    public ArrayList<PaySystemModel> getPaySystemModels() {
        return paySystemModels;
    }

    public void setPaySystemModels(ArrayList<PaySystemModel> paySystemModels) {
        this.paySystemModels = paySystemModels;
    }
}
