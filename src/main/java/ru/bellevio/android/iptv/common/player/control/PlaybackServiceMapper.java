/*
 * Stateless function that maps a PlaybackService to the result of its getPlayer();
 * PlayerController passes this singleton to Promise.transform to turn a service promise into a
 * player promise.
 */
package ru.bellevio.android.iptv.common.player.control;

import androidx.arch.core.util.Function;

import ru.bellevio.android.iptv.common.player.PlaybackService;

public final class PlaybackServiceMapper implements Function {
    public static final PlaybackServiceMapper INSTANCE = new PlaybackServiceMapper();

    private PlaybackServiceMapper() {
    }

    @Override
    public final Object apply(Object service) {
        return ((PlaybackService)service).getPlayer();
    }
}
