package ru.bellevio.android.iptv.common.player;

import android.content.Context;

@SuppressWarnings("WeakerAccess")
public interface PlayerPredicateCallback {
    boolean test(final Context context, final PlaybackServiceState.PlaybackItem state);
    void apply(final Context context);
}
