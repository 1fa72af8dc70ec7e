package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * Starts the item the service was just given, once the service is bound.
 */
public final class StartPlaybackRunnable implements Runnable, Consumer<PlaybackService> {
    public final VideoActivity activity;

    public StartPlaybackRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PlaybackServiceHolder.whenAvailable(activity, this);
    }

    @Override
    public void accept(PlaybackService service) {
        if (service.getCurrentSource() != null) {
            service.startSource(service.getCurrentSource(), true, null);
        }
    }
}
