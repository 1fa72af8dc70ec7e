// Stand-in for Google Play services' GoogleApiAvailabilityLight (the Cast SDK stand-in, D3).
package com.google.android.gms.common;

public class GoogleApiAvailabilityLight {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    GoogleApiAvailabilityLight() {
    }
}
