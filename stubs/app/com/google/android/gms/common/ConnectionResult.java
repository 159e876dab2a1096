package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection failure report (Play services cannot run here).
 * The stand-in's clients always connect, so none is ever made; it exists for the listener's
 * signature.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}
