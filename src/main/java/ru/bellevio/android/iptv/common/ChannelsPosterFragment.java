/*
 * Shows one page of channels as posters, in a grid of 160dp cells, and reports the Tile view mode.
 */
package ru.bellevio.android.iptv.common;

import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Channels of one page as posters.
 */
public class ChannelsPosterFragment extends ChannelItemsFragment {

    @Override
    protected int getItemLayout() {
        return R.layout.channels_poster_cell;
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        // A 480dp wide screen gets 480 / 160 = 3 columns.
        setGridLayout(recyclerView, 160);
    }

    @Override
    public AppPreferences.ChannelsViewMode getSortType() {
        return AppPreferences.ChannelsViewMode.Tile;
    }
}
