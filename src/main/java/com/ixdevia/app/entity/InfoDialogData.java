/*
 * Immutable value handed to a message dialog; all three fields are set once in the constructor and
 * never change.
 */
package com.ixdevia.app.entity;

/**
 * What a message dialog shows: title, body and icon (a drawable id).
 */
public class InfoDialogData {

    private final String title;
    private final String body;
    /**
     * Drawable resource id shown as the dialog icon.
     */
    private final int icon;

    public InfoDialogData(String title, String body, int icon) {
        this.title = title;
        this.body = body;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public int getIcon() {
        return icon;
    }
}
