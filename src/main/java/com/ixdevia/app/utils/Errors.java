/*
 * Defines a numeric error code; interface fields are implicitly static and final.
 */
package com.ixdevia.app.utils;

public interface Errors {

    public static final int NO_NICK_NAME = 1146;
}
