// Stand-in for Google Play services' internal.Objects (the Cast SDK stand-in, D3).
package com.google.android.gms.common.internal;

public final class Objects {
    private Objects() {
    }

    public static boolean equal(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}
