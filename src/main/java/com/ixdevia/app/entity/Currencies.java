/*
 * Wrapper around a list of Currency entries; the list is null until setCurrencies is called.
 */
package com.ixdevia.app.entity;

import java.util.ArrayList;

public class Currencies {
    ArrayList<Currency> currencies;

    public ArrayList<Currency> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(ArrayList<Currency> currencies) {
        this.currencies = currencies;
    }
}
