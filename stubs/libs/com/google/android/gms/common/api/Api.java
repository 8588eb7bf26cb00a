package com.google.android.gms.common.api;

/** Stand-in for a Play services API key (sign-in service, not rebuilt); O is its options type. */
public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
