// Stand-in for Google Play services' util.ArrayUtils (the Cast SDK stand-in, D3).
package com.google.android.gms.common.util;

import java.util.Objects;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static <T> boolean contains(T[] array, T value) {
        if (array != null) {
            for (T element : array) {
                if (Objects.equals(element, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
