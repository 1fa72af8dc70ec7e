package ru.bellevio.android.iptv.common;

import androidx.lifecycle.LiveData;

/**
 * Source of the current playlist's category list for the channel pages.
 */
public interface ChannelsCallbacks {
    LiveData getChannelsData();

    long getPlaylistId();
}
