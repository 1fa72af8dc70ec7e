/*
 * Given the mode the player started with, it takes the host's fragment host as a VideoActivity and
 * runs a VideoActivityStartTask for that mode on the UI thread, wrapped in a UiRunnable.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.UiRunnable;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.VideoActivityStartTask;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;

/**
 * Shows the decoder mode the player really started with in the player's decoder menu.
 */
final class DecoderModeChanged implements Consumer<PlayerHost> {

    private final StreamSettings.DecoderMode mode;

    DecoderModeChanged(StreamSettings.DecoderMode mode) {
        this.mode = mode;
    }

    @Override
    public void accept(PlayerHost host) {
        // The cast requires the fragment host to be a VideoActivity; any other type throws a
        // ClassCastException here.
        VideoActivity activity = (VideoActivity) host.getFragmentHost();
        // runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
        activity.runOnUiThread(new UiRunnable(activity, new VideoActivityStartTask(activity, mode)));
    }
}
