/*
 * Lets headers, footers and a progress row be added around any list adapter by wrapping it in a
 * ConcatAdapter only once one of them is used; until then setAdapter passes the adapter straight
 * through. addHeaderView, addFooterView and showProgress call rewrap, which re-runs setAdapter
 * while the plain adapter is installed, and later additions reach the screen through the
 * ViewsAdapter notifications. With a GridLayoutManager, non-list rows span the full width. Context
 * menus get a RecyclerContextMenuInfo built from the touched row's holder just before the menu is
 * requested.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView with header and footer views, a progress row and context menus for its rows.
 * Headers, progress and footers are separate adapters around the list adapter in a ConcatAdapter,
 * so positions seen by the list adapter and its view holders stay its own.
 */
public class ImprovedRecyclerView extends RecyclerView {

    /**
     * Context menu info of a row of the list adapter; position is that adapter's position.
     */
    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;
        /**
         * The holder's item id; NO_ID when the adapter has no stable ids.
         */
        public final long id;

        public RecyclerContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }
    }

    /**
     * Id bases 1000 apart keep the three adapters' ids distinct while each holds fewer than 1000
     * views, which SHARED_STABLE_IDS needs.
     */
    private final ViewsAdapter headers = new ViewsAdapter(Long.MIN_VALUE);
    private final ViewsAdapter progress = new ViewsAdapter(Long.MIN_VALUE + 1000);
    private final ViewsAdapter footers = new ViewsAdapter(Long.MIN_VALUE + 2000);
    private Adapter<?> listAdapter;
    private ConcatAdapter concatAdapter;
    /**
     * Set once showProgress is called and never cleared, so later setAdapter calls keep wrapping
     * even after hideProgress.
     */
    private boolean progressUsed;
    private RecyclerContextMenuInfo menuInfo;

    public ImprovedRecyclerView(@NonNull Context context) {
        super(context);
    }

    public ImprovedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ImprovedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        headers.add(view);
        rewrap();
    }

    public void addFooterView(View view) {
        footers.add(view);
        rewrap();
    }

    public void showProgress() {
        if (progress.getItemCount() == 0) {
            ProgressBar bar = new ProgressBar(getContext());
            bar.setIndeterminate(true);
            progress.add(bar);
        }
        progressUsed = true;
        rewrap();
    }

    public void hideProgress() {
        // No rewrap needed: the ViewsAdapter's removal notification reaches the list through the
        // wrapper.
        progress.clear();
    }

    public boolean isProgressShown() {
        return progress.getItemCount() > 0;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        listAdapter = adapter;
        // With nothing to add around it, the list adapter is set directly and no wrapper exists.
        if (adapter == null || (headers.getItemCount() == 0 && footers.getItemCount() == 0 && !progressUsed)) {
            super.setAdapter(adapter);
            return;
        }
        // One ConcatAdapter per list adapter, so setting the same adapter again rebinds the rows
        // without leaving an old wrapper registered as its observer.
        ConcatAdapter old = concatAdapter;
        // A new wrapper is built only when the adapter changed; its stable-id mode follows the
        // list adapter's.
        if (concatAdapter == null || !concatAdapter.getAdapters().contains(adapter)) {
            ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
                    .setStableIdMode(adapter.hasStableIds()
                            ? ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS
                            : ConcatAdapter.Config.StableIdMode.NO_STABLE_IDS)
                    .build();
            concatAdapter = new ConcatAdapter(config, headers, adapter, progress, footers);
        }
        // Run on each wrap, so a GridLayoutManager set before this call gets the lookup; one set
        // later gets none.
        setFullSpanLookup();
        super.setAdapter(concatAdapter);
        // Removing every child from the replaced wrapper unregisters it as their observer, so the
        // header and footer adapters notify only the current wrapper.
        if (old != null && old != concatAdapter) {
            for (Adapter<? extends ViewHolder> child : old.getAdapters()) {
                old.removeAdapter(child);
            }
        }
    }

    /**
     * The adapter given to setAdapter, not the wrapper.
     */
    public Adapter<?> getListAdapter() {
        return listAdapter;
    }

    private void rewrap() {
        // Only when the list adapter is installed unwrapped; once wrapped, added views arrive
        // through the ViewsAdapter notifications.
        if (listAdapter != null && getAdapter() == listAdapter) {
            setAdapter(listAdapter);
        }
    }

    private void setFullSpanLookup() {
        if (getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int first = headers.getItemCount();
                    // Example: 2 headers, 10 list rows and span count 3 give positions 2 to 11 one
                    // span each, and positions 0, 1 and 12 onward the full 3.
                    boolean listRow = position >= first && position < first + listAdapter.getItemCount();
                    return listRow ? 1 : grid.getSpanCount();
                }
            });
        }
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        prepareMenuInfo(originalView);
        return super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        prepareMenuInfo(originalView);
        return super.showContextMenuForChild(originalView, x, y);
    }

    private void prepareMenuInfo(View child) {
        // findContainingViewHolder also accepts views nested inside the row.
        ViewHolder holder = findContainingViewHolder(child);
        // Header, progress and footer rows get no menu info.
        menuInfo = holder != null && holder.getBindingAdapter() == listAdapter
                && holder.getBindingAdapterPosition() != NO_POSITION
                ? new RecyclerContextMenuInfo(holder.getBindingAdapterPosition(), holder.getItemId())
                : null;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }

    /**
     * Fixed views shown as rows. Each view gets its own id below any cursor id.
     */
    private static class ViewsAdapter extends Adapter<ViewHolder> {
        private final List<View> views = new ArrayList<>();
        private final long firstId;

        ViewsAdapter(long firstId) {
            this.firstId = firstId;
            setHasStableIds(true);
        }

        void add(View view) {
            views.add(view);
            notifyItemInserted(views.size() - 1);
        }

        void clear() {
            int count = views.size();
            views.clear();
            notifyItemRangeRemoved(0, count);
        }

        @Override
        public int getItemViewType(int position) {
            // Each view is its own view type, so onCreateViewHolder can map the type back to the
            // view and RecyclerView never reuses one view's holder for another.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return firstId + position;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = views.get(viewType);
            // A view can belong to one parent only, so it is taken out of any current one before
            // RecyclerView adds it.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // RecyclerView needs its own LayoutParams type; existing width and height are carried
            // over, or a full-width, content-high row is used.
            if (!(lp instanceof LayoutParams)) {
                view.setLayoutParams(lp != null ? new LayoutParams(lp)
                        : new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return views.size();
        }
    }
}
