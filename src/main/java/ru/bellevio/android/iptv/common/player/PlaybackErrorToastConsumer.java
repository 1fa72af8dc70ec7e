package ru.bellevio.android.iptv.common.player;

import android.widget.Toast;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.R;

public final class PlaybackErrorToastConsumer implements Consumer {
    public final PlaybackService.PlayerListener.ErrorHolder holder;
    public PlaybackErrorToastConsumer(PlaybackService.PlayerListener.ErrorHolder errorHolder) {
        holder = errorHolder;
    }

    @Override
    public final void accept(Object obj) {
        // The argument is ignored. Toast needs a thread with a Looper, so this should run on the
        // main thread.
        Toast.makeText(holder.parent.service, R.string.playback_error, Toast.LENGTH_LONG).show();
    }
}
