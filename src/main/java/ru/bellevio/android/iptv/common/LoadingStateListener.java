/*
 * Callback told when loading starts, with true, or stops, with false.
 */
package ru.bellevio.android.iptv.common;

public interface LoadingStateListener {
    void onLoadingChanged(boolean loading);
}
