/*
 * Immutable pair of an int image resource and a destination string, both set only in the
 * constructor.
 */
package com.ixdevia.app.entity;

public class SpinnerDestination {
    private int imageRes;
    private String destination;

    public SpinnerDestination(int imageRes, String destination) {
        this.imageRes = imageRes;
        this.destination = destination;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getDestination() {
        return destination;
    }
}
