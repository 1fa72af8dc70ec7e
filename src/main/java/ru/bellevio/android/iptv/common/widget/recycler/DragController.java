/*
 * Runs manual drag reordering for a ChannelsAdapter: attach installs an ItemTouchHelper, a
 * long-press handler and a hint snackbar, and detach removes them. positions maps each visible
 * slot to a cursor row; buildPositions sets it to identity, onMove permutes it, and the adapter
 * reads it through getSourcePosition. When a drag that moved something ends, clearView stores each
 * slot index as that row's sort id in one batch, and the optional DragListener hears about the
 * start and the finish.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter.SortBatch;

public class DragController {

    private static final String TAG = "m";
    final ChannelsAdapter adapter;
    private final Context context;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private Snackbar snackbar;

    /**
     * Maps a visible slot to a cursor row. Its length is the item count at the last buildPositions
     * call.
     */
    private List positions;

    DragListener listener;

    public interface DragListener {
        void onDragStarted(RecyclerView.ViewHolder selected);

        void onDragFinished(RecyclerView.ViewHolder selected);
    }


    /**
     * Registered with the adapter while attached. Clicks pass through, and a long press starts a
     * drag only when at least two items exist.
     */
    private ChannelsAdapter.ItemActionHandler itemActionHandler = new ChannelsAdapter.ItemActionHandler() {
        @Override public boolean handleClick(Object holderObj, View view)
        {
            ItemViewHolder holder = (ItemViewHolder) holderObj;
            return false;
        }

        @Override public boolean handleLongClick(Object holderObj)
        {
            ItemViewHolder holder = (ItemViewHolder) holderObj;
            boolean result = false;
            if (adapter.getItemCount() > 1) {
                itemTouchHelper.startDrag(holder);
                result = true;
            }
            return result;
        }
    };

    public DragController(Context context, ChannelsAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        buildPositions();
    }

    /**
     * i must lie within the list built for the current item count.
     */
    Integer getSourcePosition(int i) {
        return (Integer) positions.get(i);
    }

    void attach(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        itemTouchHelper = new ItemTouchHelper(new DragCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.addItemHandler(itemActionHandler);

        // The hint is shown once per attachment, and only when there is something to reorder. Its
        // close action disables drag mode.
        if (adapter.getItemCount() > 1 && snackbar == null) {
            snackbar = Snackbar.make(this.recyclerView, R.string.favorites_sort_caption, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.close, new DisableDragListener(this));
            snackbar.show();
        }
    }

    /**
     * Runs at construction and after every cursor swap, so the mapping matches the current row
     * count.
     */
    void buildPositions() {
        int count = adapter.getItemCount();
        positions = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            positions.add(i);
        }
    }

    /**
     * Assumes attach ran first, because itemTouchHelper is used without a null check.
     */
    void detach() {
        itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = null;
        adapter.removeItemHandler(itemActionHandler);
        recyclerView = null;

        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    class DragCallback extends ItemTouchHelper.Callback {

        final DragController controller = DragController.this;

        private boolean moved;

        DragCallback() {
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            // Drag directions come from the adapter; 0 for the swipe flags disables swiping.
            return makeMovementFlags(adapter.getDragDirections(), 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return adapter.getItemCount() > 1;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            synchronized (this) {
                // Tells clearView that the new order must be written.
                moved = true;

                if (listener != null) {
                    listener.onDragStarted(viewHolder);
                }

                final int dragFrom = viewHolder.getAdapterPosition();
                final int dragTo = target.getAdapterPosition();
                // Example: moving slot 0 to slot 2 turns [0,1,2,3] into [1,2,0,3], then
                // notifyItemMoved animates the change.
                positions.add(dragTo, positions.remove(dragFrom));
                adapter.notifyItemMoved(dragFrom, dragTo);

                // Clears the selection highlight on other rows, so only the dragged row looks
                // selected.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    RecyclerView.ViewHolder holder = DragController.this.recyclerView.findViewHolderForItemId(adapter.getItemId(i));
                    if (holder != null && holder != viewHolder) {
                        holder.itemView.setSelected(false);
                    }
                }
            }

            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Highlights the row as it is picked up; clearView removes the highlight.
            if (viewHolder != null && actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                ((ItemViewHolder)viewHolder).itemView.setSelected(true);
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            holder.itemView.setSelected(false);

            if (moved) {
                moved = false;

                // Works on a copy, so the batch is built from a fixed snapshot of the order.
                List positions = new ArrayList(DragController.this.positions);

                DatabaseWriter provider = new DatabaseWriter(context);
                SortBatch batch = provider.new SortBatch();

                Cursor cursor = adapter.getCursor();
                // Slot i becomes the sort id of the row shown there, and rows that already have
                // that sort id are skipped. Example: with [1,2,0,3], row 1 gets 0, row 2 gets 1
                // and row 0 gets 2, while row 3 is written only if its sort id is not already 3.
                for (int i = 0; i < positions.size(); i++) {
                    if (cursor.moveToPosition((Integer) positions.get(i))) {
                        if (adapter.readSortId(cursor) != i) {
                            batch.add(adapter.readName(cursor), adapter.readUrl(cursor), i);
                        }
                    } else {
                        // An unreachable row aborts before apply, so no part of the new order is
                        // stored.
                        Log.e(TAG, "Can't move to position " + i + " for some reason");
                        return;
                    }
                }

                if (listener != null) {
                    // The finish notification is attached only when a listener exists, and runs as
                    // the batch's callback.
                    batch.setCallback(new DragFinishedRunnable(DragCallback.this, viewHolder));
                }

                batch.apply();
            }
        }
    }
}
