package ru.bellevio.android.iptv.common;

import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ListDividerDecoration;

/**
 * Channels of one page as a list.
 */
public class ChannelsListFragment extends ChannelItemsFragment {

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new ImprovedLinearLayoutManager(requireContext()));
        recyclerView.addItemDecoration(new ListDividerDecoration(requireContext(), RecyclerView.VERTICAL));
    }

    @Override
    protected int getItemLayout() {
        return R.layout.channels_list_row;
    }

    @Override
    public AppPreferences.ChannelsViewMode getSortType() {
        return AppPreferences.ChannelsViewMode.List;
    }
}
