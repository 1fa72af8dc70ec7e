/*
 * Shared function that maps a PlaybackController, passed as a raw Object, to the result of its
 * getCurrentStatus. Other argument types fail the cast.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

/**
 * Extracts the state from {@link ru.bellevio.android.iptv.common.player.PlaybackController}.
 * Strictly immutable.
 */
public final class PlayerStateExtractor implements Function {
    public static final PlayerStateExtractor INSTANCE = new PlayerStateExtractor();

    private PlayerStateExtractor() { }

    @Override
    public final Object apply(Object object) {
        return ((PlaybackController)object).getCurrentStatus();
    }
}
