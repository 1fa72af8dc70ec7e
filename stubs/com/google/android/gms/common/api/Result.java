// Stand-in for Google Play services' api.Result (the Cast SDK stand-in, D3).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
