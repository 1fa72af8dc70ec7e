package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.ActivityHost;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.player.media.Channel;

/**
 * Reads player channels from channel rows the way the channel lists do. It is also the player's
 * channel list: it knows the current row and steps to the next or previous one.
 */
public class ScheduleConfig extends ChannelItemsAdapter {

    private int currentPosition = -1;

    public ScheduleConfig(@NonNull Context context, boolean showChannelNumbers,
                          @NonNull ChannelCategory category, boolean ignored) {
        super(context, showChannelNumbers, category, R.layout.channels_list_row);
    }

    /** Resolves the column indexes of the cursor's rows; no list is bound to it. */
    public void prepare(Cursor cursor) {
        swapCursor(cursor);
    }

    public @NonNull Channel createChannel(String category, boolean isFavorite, Cursor cursor) {
        return readPlayerItem(category, isFavorite, cursor);
    }

    /** Puts newCursor in place and closes the old one. */
    public void closeCursor(Cursor newCursor) {
        changeCursor(newCursor);
        currentPosition = -1;
    }

    public void setCurrentNumber(int number) {
        currentPosition = findPositionByNumber(number);
    }

    /** Moves to the next row, from the last to the first; -1 without rows. */
    public int getNextPosition() {
        int count = getItemCount();
        if (count == 0) {
            return -1;
        }
        currentPosition = currentPosition < 0 ? 0 : (currentPosition + 1) % count;
        return currentPosition;
    }

    /** Moves to the previous row, from the first to the last; -1 without rows. */
    public int getPreviousPosition() {
        int count = getItemCount();
        if (count == 0) {
            return -1;
        }
        currentPosition = currentPosition <= 0 ? count - 1 : currentPosition - 1;
        return currentPosition;
    }

    public int findPositionById(int id) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /** Makes position the current row and shows it in the list. */
    public void selectPosition(int position) {
        currentPosition = position;
        scrollToCurrent(false, false);
    }

    /** Brings the current row into the list's view, and the focus to it when requestFocus. */
    public void scrollToCurrent(boolean smooth, boolean requestFocus) {
        RecyclerView list = recyclerView;
        if (list == null || currentPosition < 0 || currentPosition >= getItemCount()) {
            return;
        }
        int position = currentPosition;
        // Header rows of the list come before this adapter's rows.
        if (list.getAdapter() instanceof ConcatAdapter) {
            for (RecyclerView.Adapter<?> part : ((ConcatAdapter) list.getAdapter()).getAdapters()) {
                if (part == this) {
                    break;
                }
                position += part.getItemCount();
            }
        }
        if (smooth) {
            list.smoothScrollToPosition(position);
        } else {
            list.scrollToPosition(position);
        }
        if (requestFocus) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.itemView.requestFocus();
            }
        }
    }

    /** Opens the schedule of the focused row beside the list (the player host shows it). */
    public boolean handleDpadRight() {
        View row = recyclerView != null ? recyclerView.getFocusedChild() : null;
        RecyclerView.ViewHolder holder = row != null ? recyclerView.getChildViewHolder(row) : null;
        if (holder == null || holder.getBindingAdapter() != this) {
            return false;
        }
        int position = holder.getBindingAdapterPosition();
        Cursor c = getCursorAt(position);
        if (c == null) {
            return false;
        }
        long id = getItemId(position);
        ((ActivityHost) context).playTvgChannel(id, (int) id, readName(c), false);
        return true;
    }
}
