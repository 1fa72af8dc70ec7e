// Stand-in for Google Play services' api.ResultCallback (the Cast SDK stand-in, D3).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
