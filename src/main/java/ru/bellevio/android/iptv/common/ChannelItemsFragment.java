package ru.bellevio.android.iptv.common;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.widget.recycler.ChannelItemsAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;

/**
 * Channels of one page in the item layout of a view mode. The adapter is made on first use, as
 * the base class asks for it from onCreate on.
 */
public abstract class ChannelItemsFragment extends ChannelsRecyclerFragment {

    private ChannelsAdapter adapter;

    protected abstract int getItemLayout();

    @Override
    public ChannelsAdapter getAdapter() {
        if (adapter == null && getContext() != null) {
            adapter = new ChannelItemsAdapter(requireContext(), getSettings().isShowChannelNumbers(),
                    getCategory(), getItemLayout());
        }
        return adapter;
    }

    /**
     * As many columns of cellWidthDp as the screen width holds.
     */
    protected void setGridLayout(RecyclerView recyclerView, int cellWidthDp) {
        int spans = Math.max(1, getResources().getConfiguration().screenWidthDp / cellWidthDp);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), spans));
    }
}
