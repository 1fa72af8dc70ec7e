/*
 * Shows one page of channels as tiles, in a grid of 96dp cells, and reports the Grid view mode.
 */
package ru.bellevio.android.iptv.common;

import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Channels of one page as tiles.
 */
public class ChannelsTilesFragment extends ChannelItemsFragment {

    @Override
    protected int getItemLayout() {
        return R.layout.channels_tile_cell;
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        // A 360dp wide screen gets 360 / 96 = 3 columns; integer division drops the remainder.
        setGridLayout(recyclerView, 96);
    }

    @Override
    public AppPreferences.ChannelsViewMode getSortType() {
        return AppPreferences.ChannelsViewMode.Grid;
    }
}
