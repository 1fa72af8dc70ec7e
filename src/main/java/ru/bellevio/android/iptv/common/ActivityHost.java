package ru.bellevio.android.iptv.common;

import ru.bellevio.android.iptv.common.dialog.DeferredDialogManager;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;

/**
 * What the channel-list fragments and the parental gate ask of the activity that hosts them (the
 * channels activity or the player). ParentalControlChannelPlayDecorator wraps it to put a PIN
 * prompt in front of playback.
 */
public interface ActivityHost {

    DeferredDialogManager getDialogManager();

    long getPlaylistId();

    void playItem(PlaybackItem item);

    /**
     * Makes the channel the default one (TV mode "set default").
     */
    void selectChannel(long id, String title);

    ChannelsAdapter.EpgInfoListener getEpgInfoListener();

    void playTvgChannel(long epgSourceId, int channelNumber, String channelUrl, boolean fromEpg);

    boolean isTimeShift();

    boolean isPaused();

    boolean isTvMode();

    boolean isReady();

    /**
     * Opens the editor for one channel.
     */
    void updateChannel(long id, int number, String name, boolean isProtected);
}
