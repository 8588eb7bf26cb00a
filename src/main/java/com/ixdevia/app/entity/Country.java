/*
 * Country records with id, name and flag, plus a static update time shared by every instance;
 * updateCountryInDatabase hands a non-empty list to CountryDatabaseHelper while holding the
 * helper's shared lock.
 */
package com.ixdevia.app.entity;

import android.content.Context;

import com.ixdevia.app.database.CountryDatabaseHelper;

import java.util.ArrayList;

/**
 * A country an offer may target; flag names the flag picture.
 */
public class Country {

    /**
     * Static, so there is one value for the whole process, not one per country; it stays 0 until
     * setUpdated is called.
     */
    private static long updated;

    private int id;
    private String name;
    private String flag;

    public Country() {
    }

    /**
     * Replaces the stored countries. An empty list is not stored: the helper reads its first item.
     */
    public static void updateCountryInDatabase(Context context, ArrayList<Country> countries) {
        if (countries.isEmpty())
            return;
        // Holding CountryDatabaseHelper.LOCK keeps this open, update and close sequence from
        // interleaving with other code that locks on it.
        synchronized (CountryDatabaseHelper.LOCK) {
            CountryDatabaseHelper countryDatabaseHelper = new CountryDatabaseHelper(context);
            try {
                countryDatabaseHelper.open();
                countryDatabaseHelper.updateCountries(countries);
            } finally {
                // Closing in finally releases the helper even when open or updateCountries throws.
                countryDatabaseHelper.close();
            }
        }
    }

    public static long getUpdated() {
        return updated;
    }

    public static void setUpdated(long updated) {
        Country.updated = updated;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
