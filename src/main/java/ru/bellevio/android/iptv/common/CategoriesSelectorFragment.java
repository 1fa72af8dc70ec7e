/*
 * Shows channel categories as a vertical RecyclerView list that a host feeds through LiveData, and
 * reports taps back to that host. onAttach finds the host through FragmentBus; onCreateView builds
 * the adapter, scroll helper and parental-control gate and registers for preference changes;
 * onViewStateRestored then starts observing the host's categories, so each new list reaches
 * onChanged. The chosen category lives in selectedCategory. It is restored from the saved bundle
 * or taken from the launching intent, and onChanged falls back to the start-page preference or the
 * first item when it is missing from the list. A long-press context menu either selects a row or
 * asks the gate to flip parental control, with a listener that writes the category's lock state.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import ru.bellevio.android.iptv.common.R;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.internal.Objects;

import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.category.CategoryItem;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.parent.ParentalControlGate;
import ru.bellevio.android.iptv.common.parent.ParentalLockSettings;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.FragmentBus;
import ru.bellevio.android.iptv.common.util.LockSettings;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;
import ru.bellevio.android.iptv.common.widget.recycler.ListDividerDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.RecyclerScrollHelper;

/**
 * Registered as a raw Observer, so onChanged gets the host's list as a plain Object and casts it
 * itself.
 */
public class CategoriesSelectorFragment extends RecyclerFragment
        implements Observer, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Rows keep their identity while their category matches. Their contents are compared with
     * CategoryItem's own equals, so a row is rebound whenever equals reports a difference for the
     * same category.
     */
    private final static DiffUtil.ItemCallback<CategoryItem> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<CategoryItem>() {

                @Override
                public boolean areItemsTheSame(@NonNull CategoryItem oldItem,
                                               @NonNull CategoryItem newItem) {
                    return oldItem.getCategory().equals(newItem.getCategory());
                }

                @Override
                public boolean areContentsTheSame(@NonNull CategoryItem oldItem,
                                                  @NonNull CategoryItem newItem) {
                    return Objects.equal(oldItem, newItem);
                }
            };

    private CategoriesAdapter adapter;
    private RecyclerScrollHelper scroller;
    private ChannelCategory lastAppliedCategory;
    private ChannelCategory selectedCategory;
    private CategoriesHost host;
    private ParentalControlGate parentControlHelper;

    /**
     * Static helper that takes the fragment explicitly, so the adapter and the context menu share
     * one path. When selection is enabled, rows are located by tag, because onBindViewHolder tags
     * each item view with its CategoryItem. A row that is off screen is not found, but it gets its
     * selected state from onBindViewHolder when it is bound. The category is recorded and the host
     * is notified even when selection is disabled.
     */
    static void selectCategory(CategoriesSelectorFragment f,
                               CategoryItem item) {
        if (f.host.isSelectionEnabled()) {
            // Unselect view in previously selected category.
            if (f.selectedCategory != null) {
                // Looks up the current item for the old category, because the tag on the view is
                // the item object and not the category.
                CategoryItem prevItem = f.adapter
                        .findItemByCategory(f.selectedCategory);
                if (prevItem != null) {
                    View prevSelectedView =
                            f.getRecyclerView().findViewWithTag(prevItem);
                    if (prevSelectedView != null) {
                        prevSelectedView.setSelected(false);
                    }
                }
            }

            View selectedView = f.getRecyclerView().findViewWithTag(item);

            if (selectedView != null) {
                selectedView.setSelected(true);
            }
        }

        f.selectedCategory = item.getCategory();
        f.host.onCategorySelected(item);
    }

    /**
     * Linear scan by category equality. It returns true for an empty list, so callers treat "no
     * items" as "absent".
     */
    private boolean isCategoryAbsent(List<CategoryItem> items,
                                     ChannelCategory category) {
        for (CategoryItem item: items) {
            if (item.getCategory().equals(category)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView view) {
        // Row size does not change with content, so adapter updates skip relayout of the
        // RecyclerView itself.
        view.setHasFixedSize(true);
        final Context context = requireContext();
        view.setLayoutManager(new ImprovedLinearLayoutManager(context));
        view.addItemDecoration(
                new ListDividerDecoration(context, RecyclerView.VERTICAL));
    }

    /**
     * Seeds selectedCategory before any list arrives. The saved bundle key "selected" is the one
     * written by onSaveInstanceState.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ChannelCategory defaultCategory;
        if (savedInstanceState != null) {
            defaultCategory = ChannelCategory
                    .fromString(savedInstanceState.getString("selected"));
        } else {
            // When the channel list shows all content, selectedCategory stays null, so the first
            // non-empty list makes onChanged use the start page.
            if (AppPreferences.getInstance(requireActivity()).isChannelListContentAll()) {
                return;
            }
            final PlaybackItem item =
                    PlaybackItem.fromIntent(requireActivity().getIntent(), requireContext());
            if (item == null) {
                return;
            }

            // Builds the initial category from the channel the activity was launched to play,
            // including its favorites flag.
            final Channel channel = item.getChannel();
            defaultCategory =
                    ChannelCategory.of(channel.getCategory(), channel.isFavorites());
        }

        this.selectedCategory = defaultCategory;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Resolves the host before super.onAttach so it is set before any later lifecycle callback
        // uses it.
        host = FragmentBus.get(this,
                CategoriesHost.class);
        super.onAttach(context);
    }

    @Override
    public void onChanged(Object o) {
        @SuppressWarnings("rawtypes")
        List list = (List) o;
        if (list == null) {
            list = Collections.emptyList();
        }

        // Taken before submitList, so it tells whether the adapter was empty before this list. The
        // scroll condition below relies on that.
        int prevItemsNumber = adapter.getItemCount();

        adapter.submitList(list != null ? list : Collections.emptyList());

        int size = list.size();
        if (size != 0) {
            //noinspection unchecked
            List<CategoryItem> items =
                    (List<CategoryItem>) list;

            ChannelCategory currentCategory = selectedCategory;

            // Fallback order: the current category, then the start-page preference, then the first
            // item. Example: with the list [A, B] and a saved category C, C is absent; if the
            // start page is also absent, A is used.
            if (currentCategory == null || isCategoryAbsent(items, currentCategory)) {
                Context context = getContext();

                // Without a context the preferences cannot be read, so nothing is scrolled or
                // selected for this list.
                if (context == null) {
                    return;
                }

                currentCategory = AppPreferences.getInstance(context).getStartPage();
                if (isCategoryAbsent(items, currentCategory)) {
                    currentCategory = items.get(0).getCategory();
                }
            }

            // Scroll to selected category only if it's changed.
            ChannelCategory last = lastAppliedCategory;
            // Applies only if a category was applied before or the adapter was empty, and only if
            // the result differs from the last applied one. Example: the first list of 5 arrives
            // while prevItemsNumber is 0 and last is null, so it applies. With selection disabled,
            // lastAppliedCategory is never set, so later lists (prevItemsNumber above 0, last
            // null) do not scroll again.
            if ((last != null || prevItemsNumber == 0) && !currentCategory.equals(last)) {
                int position = adapter.indexOfCategory(currentCategory);
                if (position != -1) {
                    scroller.scrollToPositionCentered(position, true, false);
                    // Selecting goes through selectCategory, which notifies onCategorySelected.
                    // Otherwise the host only gets onCategoryChanged and no row is marked.
                    if (host.isSelectionEnabled()) {
                        adapter.selectPosition(position);
                        lastAppliedCategory = currentCategory;
                    } else {
                        CategoryItem item = adapter.getItemAt(position);
                        selectedCategory = item.getCategory();
                        host.onCategoryChanged(item);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        ImprovedRecyclerView.RecyclerContextMenuInfo info =
                (ImprovedRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            return false;
        }

        // The ids 10 and 11 match the items added in onCreateContextMenu; info.position is the
        // long-pressed row.
        switch (item.getItemId()) {
            case 10:
                adapter.selectPosition(info.position);
                return true;

            case 11:
                // Asks the gate to switch the global parental-control setting to the opposite of
                // its current state. The listener is bound to the long-pressed category so it can
                // update that category too.
                LockSettings lockState = ParentalLockSettings.parentalControl(getContext());
                parentControlHelper.requestChange(
                        lockState,
                        !lockState.isEnabled(),
                        new ToggleCategoryParentControlListener(adapter.getItemAt(info.position)),
                        false

                );
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu,
                                    @NonNull View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo == null) {
            return;
        }

        ImprovedRecyclerView.RecyclerContextMenuInfo info =
                (ImprovedRecyclerView.RecyclerContextMenuInfo) menuInfo;

        // Item 10 (select) is always offered when the menu info is present.
        menu.add(0, 10,
                0, 2131755294);

        CategoryItem item = adapter.getItemAt(info.position);

        // Title and icon depend on whether the category is already checked. A missing item counts
        // as unchecked.
        boolean enabled = item != null && item.isChecked();
        int titleResId = !enabled ?
                2131755143 :
                2131755148;
        int iconResId = !enabled ? 2131230962 : 2131230961;

        // The lock toggle is offered only for categories with a name, since toggleParentControl
        // writes the lock by category name.
        if (item != null && item.getCategory().getName() != null) {
            MenuItem menuItem = menu.add(
                    0,
                    11,
                    3,
                    titleResId);
            menuItem.setIcon(iconResId);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The superclass creates the RecyclerView, which calls onRecyclerViewCreated with it, so
        // getRecyclerView is usable below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        final FragmentActivity activity = requireActivity();

        // The hosting activity must implement ActivityHost, or this cast throws.
        parentControlHelper = new ParentalControlGate(
                (ActivityHost) activity, activity, getParentFragment());

        adapter = new CategoriesAdapter(LayoutInflater.from(activity));

        ImprovedRecyclerView rv = getRecyclerView();
        rv.setAdapter(adapter);

        // Makes long presses open the context menu built in onCreateContextMenu.
        registerForContextMenu(rv);

        scroller = new RecyclerScrollHelper(rv);

        // Paired with the unregister call in onDestroyView, so the listener lives only as long as
        // the view.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        ChannelCategory lastSelectedCategory = selectedCategory;
        // Stores the key form of the category, or null when none is selected; onActivityCreated
        // reads it back.
        outState.putString("selected",
                lastSelectedCategory != null ? lastSelectedCategory.toKey() : null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Lock icons depend on the parental-control state, so every row is rebound when a lock key
        // changes.
        if (PreferenceKeys.isParentalLockKey(key) && adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Setting the same adapter again discards the existing row views and binds new ones.
        if ("tv_mode".equals(key)) {
            getRecyclerView().setAdapter(adapter);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // distinctUntilChanged drops an emission equal to the previous one. The view lifecycle
        // owner ends observation in onDestroyView. Starting here, after onCreateView, guarantees
        // that adapter and scroller exist before the first onChanged.
        Transformations.distinctUntilChanged(host.getCategoriesData())
                .observe(getViewLifecycleOwner(), this);
    }

    /**
     * Contract the hosting component must satisfy; it is resolved in onAttach through FragmentBus.
     */
    public interface CategoriesHost {
        LiveData getCategoriesData();

        boolean isCountVisible();

        void onCategorySelected(CategoryItem item);

        boolean isSelectionEnabled();

        void onCategoryChanged(CategoryItem item);
    }

    /**
     * Carries the category whose lock is being changed through the PIN flow. It writes and reads
     * the category, the checked flag as 0 or 1, and the count in the same order, so the Parcel
     * constructor rebuilds an equivalent item.
     */
    private static class ToggleCategoryParentControlListener
            implements PinCodeHelper.PinCodeDialogListener {

        private final CategoryItem categoryItem;

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new ToggleCategoryParentControlListener(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new ToggleCategoryParentControlListener[size];
            }
        };

        /**
         * The read order must match writeToParcel: category first, then the checked int, then the
         * count.
         */
        ToggleCategoryParentControlListener(Parcel source) {
            this.categoryItem = new CategoryItem(
                    ChannelCategory.fromParcel(source),
                    source.readInt() != 0,
                    source.readInt()
            );
        }

        ToggleCategoryParentControlListener(CategoryItem categoryItem) {
            this.categoryItem = categoryItem;
        }

        @Override
        public void onPinVerified(Object hostObj, Context context) {
            ActivityHost host = (ActivityHost) hostObj;
            toggleParentControl(context);
        }

        @Override
        public void onPinDenied(Object hostObj) {
            ActivityHost host = (ActivityHost) hostObj;
            onCancelHook();
        }

        public void onCancelHook() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            categoryItem.getCategory().writeToParcel(dest);
            dest.writeInt(categoryItem.isChecked() ? 1 : 0);
            dest.writeInt(categoryItem.getCount());
        }

        /**
         * Flips the global parental-control setting, then asynchronously stores the inverse of
         * this category's checked flag under its name.
         */
        public void toggleParentControl(Context context) {
            ParentalLockSettings.parentalControl(context).toggle();

            DatabaseWriter writer = new DatabaseWriter(context);
            writer.setParentalControlAsync(
                    categoryItem.getCategory().getName(),
                    !categoryItem.isChecked()
            );
        }
    }

    /**
     * Looks up the row views once and applies the background and icon tint at creation, so binding
     * only sets text and visibility.
     */
    private static class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView countView;
        private final ImageView iconView;

        CategoryViewHolder(@NonNull View view) {
            super(view);

            titleView = view.findViewById(R.id.title);
            countView = view.findViewById(2131296429);
            iconView = view.findViewById(2131296514);

            TintUtils.applyDefaultBackground(view);
            iconView.setImageDrawable(TintUtils.tintDrawableForContext(
                    iconView.getDrawable(), iconView.getContext()));

        }
    }

    /**
     * Raw ListAdapter, so every getItem result is cast to CategoryItem. It is also the click
     * target for every row.
     */
    private class CategoriesAdapter extends ListAdapter implements
            View.OnClickListener,
            View.OnLongClickListener {

        private final LayoutInflater inflater;

        CategoriesAdapter(LayoutInflater inflater) {
            super(DIFF_CALLBACK);
            this.inflater = inflater;
        }

        CategoryItem getItemAt(int position) {
            return (CategoryItem) getItem(position);
        }

        /**
         * Linear scans over the adapter's current list; both compare categories with equals.
         */
        CategoryItem findItemByCategory(ChannelCategory category) {
            for(int i = 0; i < getItemCount(); i++) {
                CategoryItem item = (CategoryItem) getItem(i);
                if (item.getCategory().equals(category)) {
                    return item;
                }
            }

            return null;
        }

        public int indexOfCategory(ChannelCategory category) {
            for (int i = 0; i < getItemCount(); i++) {
                CategoryItem item = (CategoryItem) getItem(i);
                if (item.getCategory().equals(category)) {
                    return i;
                }
            }

            // -1 signals "not found"; onChanged checks for it before scrolling.
            return -1;
        }

        /**
         * A null item at the position is ignored, so no selection or host callback happens.
         */
        void selectPosition(int position) {
            CategoryItem item = (CategoryItem) getItem(position);

            if (item != null) {
                selectCategory(CategoriesSelectorFragment.this, item);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            CategoryItem item = (CategoryItem) getItem(position);

            // The tag is what onClick and selectCategory use to map a view back to its item.
            categoryViewHolder.itemView.setTag(item);

            Context context = getContext();
            if (context != null) {
                categoryViewHolder.titleView
                        .setText(item.getCategory().getTitle(getContext()));
            }
            // A count of -1 means "unknown" and hides the counter, as does a host that hides
            // counts. Otherwise the count both picks the plural form and fills it, for example 1
            // versus 12.
            if (context != null && host.isCountVisible()) {
                int count = item.getCount();
                if (count != -1) {
                    CharSequence val = context.getResources()
                            .getQuantityString(2131689472, count, count);
                    categoryViewHolder.countView.setText(val);
                    categoryViewHolder.countView.setVisibility(View.VISIBLE);
                } else {
                    categoryViewHolder.countView.setVisibility(View.GONE);
                }
            } else {
                categoryViewHolder.countView.setVisibility(View.GONE);
            }

            categoryViewHolder.itemView.setOnClickListener(this);
            categoryViewHolder.itemView.setOnLongClickListener(this);
            categoryViewHolder.itemView.setLongClickable(true);
            // The lock icon appears only when the category is checked and parental control is
            // enabled globally. That is why lock preference changes trigger a full rebind.
            categoryViewHolder.iconView.setVisibility(
                    item.isChecked() && ParentalLockSettings.parentalControl(
                            requireActivity()).isEnabled() ? View.VISIBLE : View.GONE);
            // Set on every bind so a recycled view does not keep another row's selected state.
            categoryViewHolder.itemView.setSelected(
                    host.isSelectionEnabled() &&
                            item.getCategory().equals(selectedCategory));
        }

        @Override
        public void onClick(View v) {
            selectCategory(CategoriesSelectorFragment.this,
                    (CategoryItem) v.getTag());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            View view = inflater
                    .inflate(2131492959, parent, false);
            return new CategoryViewHolder(view);
        }

        /**
         * Returning false leaves the long press unhandled, so the view falls through to showing
         * the context menu.
         */
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }
}
