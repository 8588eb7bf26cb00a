/*
 * Holder for one push message; most fields are write-only here, and only text and created can be
 * read back.
 */
package com.ixdevia.app.entity;

/**
 * One push message of the history; created is Unix seconds as text.
 */
public class PushModel {
    private String id;
    private String text;
    private String type;
    private String country;
    private String app;
    /**
     * Stored as a string, so a reader must parse it, e.g. Long.parseLong(created) * 1000 for
     * java.util.Date milliseconds.
     */
    private String created;

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
