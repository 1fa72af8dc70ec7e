/*
 * Consumer that ignores its argument and shows the playback error string as a long toast, using
 * the service as the context.
 */
package ru.bellevio.android.iptv.common.player;

import android.widget.Toast;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.R;

public final class PlaybackErrorToastConsumer implements Consumer {
    public final PlaybackService service;
    public PlaybackErrorToastConsumer(PlaybackService service) {
        this.service = service;
    }

    @Override
    public final void accept(Object obj) {
        Toast.makeText(service, R.string.playback_error, Toast.LENGTH_LONG).show();
    }
}
