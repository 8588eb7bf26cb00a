/*
 * Immutable pair of an API version and an Android version number, both floats set only by the
 * constructor.
 */
package com.ixdevia.app.entity;

public class GetVerModel {
    private float apiVer;
    private float androidVer;

    public GetVerModel(float apiVer, float androidVer) {
        this.apiVer = apiVer;
        this.androidVer = androidVer;
    }

    public float getApiVer() {
        return apiVer;
    }

    public float getAndroidVer() {
        return androidVer;
    }
}
