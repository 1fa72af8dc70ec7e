package ru.bellevio.android.iptv.common;

import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ListDividerDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.TvgChannelsAdapter;

/**
 * Channels of one page as a list, each row with its current and next programme.
 */
public class ChannelsListFragment extends ChannelsRecyclerFragment {

    private TvgChannelsAdapter adapter;

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new ImprovedLinearLayoutManager(requireContext()));
        recyclerView.addItemDecoration(new ListDividerDecoration(requireContext(), RecyclerView.VERTICAL));
    }

    /** Made on first use, as the base class asks for it from onCreate on. */
    @Override
    public ChannelsAdapter getAdapter() {
        if (adapter == null && getContext() != null) {
            adapter = new TvgChannelsAdapter(requireContext(), getSettings().isShowChannelNumbers(), getCategory());
        }
        return adapter;
    }

    @Override
    public AppPreferences.ChannelsViewMode getSortType() {
        return AppPreferences.ChannelsViewMode.List;
    }
}
