/*
 * Wraps a single HashMap from string keys to CPObject values, exposed through a plain getter and
 * setter.
 */
package com.ixdevia.app.entity;

import java.util.HashMap;

public class CpiList {
    private HashMap<String, CPObject> stringCPObjectHashMap;

    public HashMap<String, CPObject> getStringCPObjectHashMap() {
        return stringCPObjectHashMap;
    }

    public void setStringCPObjectHashMap(HashMap<String, CPObject> stringCPObjectHashMap) {
        this.stringCPObjectHashMap = stringCPObjectHashMap;
    }
}
