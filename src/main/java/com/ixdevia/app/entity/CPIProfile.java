/*
 * Read-only holder for the profile section of a CPI offer, mirroring CPAProfile except that
 * reqdays replaces hold.
 */
package com.ixdevia.app.entity;

/**
 * The "profile" part of a CPI offer.
 */
public class CPIProfile {
    /**
     * There are no setters and no constructor arguments, so whatever fills these private fields
     * must set them by reflection.
     */
    private long id;
    private int status;
    private int reqdays;
    private int category_id;
    private String reward;
    private String descr;
    private String title;
    private String image;

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getReqdays() {
        return reqdays;
    }

    public int getCategory_id() {
        return category_id;
    }

    public String getReward() {
        return reward;
    }

    public String getDescr() {
        return descr;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
