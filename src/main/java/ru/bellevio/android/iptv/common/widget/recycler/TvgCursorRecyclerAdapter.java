package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.tvg.ProgramTimeline;
import ru.bellevio.android.iptv.common.tvg.TvgSourceManager;
import tvg.lib.model.channel.impl.ChannelItemImpl;
import tvg.lib.model.program.TvgChannel;

/**
 * A channel list that keeps the current and next programme of every row. The programmes are
 * looked up in the background and the list is rebound when they change; lookups run only while
 * the list is attached.
 */
public abstract class TvgCursorRecyclerAdapter extends ChannelsAdapter {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TvgSourceManager sourceManager;

    public TvgCursorRecyclerAdapter(@NonNull Context context, boolean showChannelNumbers, boolean ignored,
                                    @NonNull ChannelCategory category, boolean ignored2) {
        super(context, showChannelNumbers, category);
        sourceManager = TvgSourceManager.create(context,
                () -> mainHandler.post(this::notifyDataSetChanged));
    }

    /** Timelines follow the rows, by cursor position. */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        // The base constructor swaps in "no cursor" before this adapter is set up.
        if (sourceManager == null) {
            return old;
        }
        TvgChannel[] channels = new TvgChannel[newCursor != null ? newCursor.getCount() : 0];
        if (channels.length > 0) {
            int id = newCursor.getColumnIndexOrThrow("tvg_id");
            int name = newCursor.getColumnIndexOrThrow("tvg_name");
            int shift = newCursor.getColumnIndexOrThrow("tvg_shift");
            for (int i = 0; newCursor.moveToPosition(i); i++) {
                channels[i] = new ChannelItemImpl(readNumber(newCursor), readName(newCursor), null, null,
                        newCursor.getString(id), newCursor.getString(name), newCursor.getInt(shift), null, null, null);
            }
        }
        sourceManager.loadSources(channels);
        return old;
    }

    public ProgramTimeline getProgramAt(int position) {
        return sourceManager.getSource(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        sourceManager.start();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        sourceManager.stop();
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
