package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical LinearLayoutManager that survives a layout pass against a cursor that changed under it.
 */
public class ImprovedLinearLayoutManager extends LinearLayoutManager {

    public ImprovedLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // A cursor swapped between notify and layout; the next layout pass sees the new count.
            Log.w("ImprovedLayoutManager", "Inconsistent item count", e);
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
