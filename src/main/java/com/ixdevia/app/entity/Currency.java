/*
 * A currency known only by its name string.
 */
package com.ixdevia.app.entity;

public class Currency {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
