// Stand-in for Google Play services' ConnectionResult (the Cast SDK stand-in, D3): the result code the app reads.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
