package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor. Item ids come from the "_id" column, so ids are stable and
 * RecyclerView.findViewHolderForItemId works.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;
    private int idColumn = -1;

    public CursorRecyclerAdapter(@Nullable Cursor cursor) {
        setHasStableIds(true);
        swapCursor(cursor);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Returns the previous cursor without closing it, or null when the cursor is the same.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        idColumn = newCursor != null ? newCursor.getColumnIndexOrThrow("_id") : -1;
        notifyDataSetChanged();
        return old;
    }

    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * The shared cursor moved to the position, or null when there is no such row.
     */
    public @Nullable Cursor getCursorAt(int position) {
        return cursor != null && !cursor.isClosed() && cursor.moveToPosition(position) ? cursor : null;
    }

    @Override
    public int getItemCount() {
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getCursorAt(position);
        return c != null ? c.getLong(idColumn) : RecyclerView.NO_ID;
    }

    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        Cursor c = getCursorAt(position);
        if (c != null) {
            onBindCursor(holder, c);
        }
    }

    public abstract void onBindCursor(RecyclerView.ViewHolder holder, Cursor cursor);
}
