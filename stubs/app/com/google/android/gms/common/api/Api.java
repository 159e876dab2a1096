package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API descriptor (Play services cannot run here): a named key
 * that a GoogleApiClient is built with, O being the type of its options.
 */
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
