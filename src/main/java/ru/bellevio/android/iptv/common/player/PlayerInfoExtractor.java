package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

/**
 * Extracts media info values from {@link PlaybackController}.
 * Strictly immutable.
 */
public final class PlayerInfoExtractor implements Function {
    public static final PlayerInfoExtractor INSTANCE = new PlayerInfoExtractor();

    private PlayerInfoExtractor() { }

    @Override
    public final Object apply(Object input) {
        // Raw Function, so the input is cast; anything but a PlaybackController throws
        // ClassCastException.
        return ((PlaybackController)input).pendingPromise();
    }
}
