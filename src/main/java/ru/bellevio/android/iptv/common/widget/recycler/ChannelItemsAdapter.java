/*
 * Builds and fills channel cells for one page: createHolder inflates the layout given to the
 * constructor, onBindCursor reads name, logo, favourite and protection from the cursor row through
 * ChannelsAdapter helpers, and each holder forwards clicks to whatever listener the adapter holds
 * at click time. Holders passed to onBindCursor must be ChannelHolder, which createHolder
 * guarantees for this adapter.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.category.ChannelCategory;

/**
 * Channels of one page as rows or cells of the given layout: logo, title (with the number when
 * numbers are shown), favourite and lock marks.
 */
public class ChannelItemsAdapter extends ChannelsAdapter {

    private final int layoutRes;

    public ChannelItemsAdapter(@NonNull Context context, boolean showChannelNumbers,
                               @NonNull ChannelCategory category, @LayoutRes int layoutRes) {
        super(context, showChannelNumbers, category);
        this.layoutRes = layoutRes;
    }

    @Override
    protected ItemViewHolder createHolder(@NonNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new ChannelHolder(getInflater().inflate(layoutRes, parent, false), this);
    }

    @Override
    public void onBindCursor(RecyclerView.ViewHolder holder, Cursor c) {
        // The cast holds because createHolder makes only ChannelHolder instances.
        ChannelHolder h = (ChannelHolder) holder;
        h.titleView.setText(formatTitle(readName(c), c));
        getChannelSettings().loadLogo(h.logoView, readLogo(c), getPlaceholder());
        // GONE rather than INVISIBLE, so the layout closes the gap when a mark is absent.
        h.favoriteView.setVisibility(isFavorite(c) ? View.VISIBLE : View.GONE);
        h.lockView.setVisibility(isProtected(c) ? View.VISIBLE : View.GONE);
    }

    static class ChannelHolder extends ItemViewHolder {
        final ImageView logoView;
        final TextView titleView;
        final View favoriteView;
        final View lockView;
        /**
         * Kept so the listener is looked up per click; one set on the adapter after binding still
         * receives clicks.
         */
        private final ChannelsAdapter adapter;

        ChannelHolder(@NonNull View itemView, ChannelsAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            logoView = itemView.findViewById(R.id.channel_logo);
            titleView = itemView.findViewById(R.id.channel_title);
            favoriteView = itemView.findViewById(R.id.channel_favorite);
            lockView = itemView.findViewById(R.id.channel_lock);
        }

        @Override
        public void onClick(View v) {
            ChannelsAdapter.ItemClickListener listener = adapter.getClickListener();
            int position = getBindingAdapterPosition();
            // NO_POSITION means the row was removed or is not yet bound, so the click is dropped.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position, v);
            }
        }
    }
}
