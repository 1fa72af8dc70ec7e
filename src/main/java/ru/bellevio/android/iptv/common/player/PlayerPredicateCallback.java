/*
 * Callback pair in which test checks a playback item within a context and apply acts on a context.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;

import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

@SuppressWarnings("WeakerAccess")
public interface PlayerPredicateCallback {
    boolean test(final Context context, final PlaybackItem state);
    void apply(final Context context);
}
