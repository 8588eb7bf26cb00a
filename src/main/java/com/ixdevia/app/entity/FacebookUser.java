/*
 * Read-only Gson target: Gson fills the fields by reflection, so no setters are needed, and
 * @SerializedName maps the snake_case keys onto the camel-case fields.
 */
package com.ixdevia.app.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The social profile answer (id, birthday MM/dd/yyyy, first_name, last_name), read with Gson.
 */
public class FacebookUser {
    private String id;
    /**
     * Kept as the raw text; nothing here parses the date.
     */
    private String birthday;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;

    public String getBirthday() {
        return birthday;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
