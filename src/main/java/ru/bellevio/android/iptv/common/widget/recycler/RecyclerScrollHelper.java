/*
 * Centres a row three ways: a smooth scroller whose fit places the row's middle at the list's
 * middle, a LinearLayoutManager offset jump, or a plain scroll for other layout managers; focus,
 * when asked, is requested one frame later.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolls a list so that a row ends up in its middle.
 */
public class RecyclerScrollHelper {

    private final RecyclerView recyclerView;

    public RecyclerScrollHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void scrollToPositionCentered(int position, boolean smooth, boolean requestFocus) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm == null || position < 0) {
            return;
        }
        if (smooth) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                    // Example: box 0 to 1000 and row 100 to 200 give 500 - 150 = 350, moving the
                    // row down so its centre sits at 500.
                    return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                }
            };
            scroller.setTargetPosition(position);
            lm.startSmoothScroll(scroller);
        } else if (lm instanceof LinearLayoutManager) {
            View child = recyclerView.getChildCount() > 0 ? recyclerView.getChildAt(0) : null;
            // The first child's height stands in for the target row's; with list height 1000 and
            // rows 100 high the row starts 450 down, and with no children it starts halfway.
            int rowHeight = child != null ? child.getHeight() : 0;
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, (recyclerView.getHeight() - rowHeight) / 2);
        } else {
            lm.scrollToPosition(position);
        }
        if (requestFocus) {
            // The row may only be laid out after the scroll, so focus is requested on the next frame.
            recyclerView.post(() -> {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            });
        }
    }
}
