/*
 * Handles the play button in the program details dialog. It closes the dialog and attaches the
 * chosen catch-up options to the channel. It then builds a playback URL that depends on whether a
 * Chromecast session is connected, and hands the resulting item to the dialog's OnPlayListener.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.net.Uri;
import android.view.View;

import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.Channel;

class PlayClickListener implements View.OnClickListener {
    final ProgramInfoDialog owner;
    final Channel channelOptions;
    final CatchupOptions programAction;

    PlayClickListener(
            ProgramInfoDialog owner,
            Channel channelOptions,
            CatchupOptions programAction) {
        this.owner = owner;
        this.channelOptions = channelOptions;
        this.programAction = programAction;
    }

    @Override
    public void onClick(View view) {
        // Dismissing with state loss allowed means a click arriving after state is saved does not
        // throw.
        owner.dismissAllowingStateLoss();
        final Channel updatedOptions = channelOptions.withCatchup(programAction);
        final boolean castEnabled = ChromecastService.getInstance(owner.requireContext()).isConnected();
        owner.listener.onPlay(
                new PlaybackItem(
                        Uri.parse(updatedOptions.getPlaybackUrl(castEnabled)),
                        updatedOptions));
    }
}
