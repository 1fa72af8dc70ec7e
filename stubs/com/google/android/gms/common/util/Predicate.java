// Stand-in for Google Play services' util.Predicate (the Cast SDK stand-in, D3).
package com.google.android.gms.common.util;

public interface Predicate<T> {
    boolean apply(T t);
}
