package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.player.media.Channel;

/**
 * Reads player channels from channel rows the way the channel lists do, without showing them.
 */
public class ScheduleConfig extends ChannelsAdapter {

    public ScheduleConfig(@NonNull Context context, boolean showChannelNumbers,
                          @NonNull ChannelCategory category, boolean ignored) {
        super(context, showChannelNumbers, category);
    }

    /** Resolves the column indexes of the cursor's rows; no list is bound to it. */
    public void prepare(Cursor cursor) {
        swapCursor(cursor);
    }

    public @NonNull Channel createChannel(String category, boolean isFavorite, Cursor cursor) {
        return readPlayerItem(category, isFavorite, cursor);
    }

    @Override
    protected ItemViewHolder createHolder(@NonNull ViewGroup parent) {
        throw new UnsupportedOperationException("ScheduleConfig has no views");
    }

    @Override
    public void onBindCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        throw new UnsupportedOperationException("ScheduleConfig has no views");
    }
}
