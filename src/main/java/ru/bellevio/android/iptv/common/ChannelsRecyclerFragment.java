/*
 * Shows one playlist's channels in a recycler list loaded by a cursor loader, and lets the user
 * play, favorite, lock, edit and sort them. onViewCreated starts loader 0. Its callbacks ask the
 * subclass's adapter for a loader built from the playlist id, category and filter, swap the cursor
 * in, and notify load-state listeners. setFilter, setPlaylistId, sort choices and preference
 * changes restart that same loader. Row actions come either from a context menu, when the host is
 * ready, or otherwise from a multi-select action mode that tracks selection by the item views'
 * selected state. Both paths build their items in addSelectionMenuItems and dispatch them through
 * handleMenuItem by fixed numeric ids.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.parent.ParentalControlChannelPlayDecorator;
import ru.bellevio.android.iptv.common.parent.ParentalControlGate;
import ru.bellevio.android.iptv.common.parent.ParentalLockSettings;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.ChannelValidator;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.tvg.ProgramScheduleActivity;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.LockSettings;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;
import ru.bellevio.android.iptv.common.util.SelectionState;
import ru.bellevio.android.iptv.common.widget.recycler.ItemViewHolder;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.DragController;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

public abstract class ChannelsRecyclerFragment
        extends RecyclerFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Сопоставление пунктов меню сортировки с режимами сортировки.
    private static final SparseArray<AppPreferences.ChannelsSortMode> menuIdToSortMode = new SparseArray<>();
    private static final String TAG = ChannelsRecyclerFragment.class.getSimpleName();

    private final ChannelsLoaderCallbacks loaderCallbacks = new ChannelsLoaderCallbacks();
    private final ItemClickListener itemClickListener = new ItemClickListener();
    private final ActionMode.Callback actionModeCallback = new SelectionActionModeCallback();
    /**
     * Copied before each notification in the loader callbacks, so a listener may add or remove
     * listeners from inside its own callback.
     */
    private final List<LoadStateListener> loadStateListeners = new ArrayList<>();

    /**
     * Stays -2 until arguments or the host supply an id; onViewCreated replaces it with
     * host.getPlaylistId().
     */
    private long playlistId = -2;
    /**
     * After onAttach this is the activity wrapped in ParentalControlChannelPlayDecorator, so play,
     * select and edit requests all pass through that wrapper.
     */
    private ActivityHost host;
    private ChannelCategory category;
    /**
     * Set when a long press starts the selection mode and cleared in onDestroyActionMode; the
     * click handler uses it to tell whether selection mode is on.
     */
    private ActionMode actionMode;
    private ParentalControlGate parentControlHelper;
    private AppPreferences.ChannelsSortMode sortMode;
    private boolean showFavoritesTip;
    /**
     * Search text handed to the adapter's loader; setFilter reloads the list when it changes.
     */
    private String filter;

    /**
     * Drives the multi-select action mode: the title shows the selected count and the menu is
     * rebuilt from the current selection on every invalidate.
     */
    private class SelectionActionModeCallback implements ActionMode.Callback {

        /**
         * Holder being dragged when a drag ended the mode, so onDestroyActionMode leaves its
         * highlight in place.
         */
        private RecyclerView.ViewHolder draggedHolder;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            DragController dragController = getAdapter().getDragController();
            var callback = SelectionActionModeCallback.this;
            if (dragController != null) {
                // Starting a drag finishes the action mode; the dragged holder is recorded first
                // so the clear-highlight loop in onDestroyActionMode skips it.
                dragController.setListener(new DragController.DragListener() {
                    @Override
                    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
                        callback.draggedHolder = viewHolder;
                        mode.finish();
                    }

                    @Override
                    public void onDragFinished(RecyclerView.ViewHolder viewHolder) {
                        callback.draggedHolder = null;
                    }
                });
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            List<Integer> selectetPositions = getSelectedPositions(ChannelsRecyclerFragment.this);
            mode.setTitle(String.valueOf(selectetPositions.size()));
            // Cleared first because this runs again on each invalidate after a tap, and which
            // items appear depends on the selection.
            menu.clear();
            addSelectionMenuItems(menu, selectetPositions);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<Integer> selectedPositions = getSelectedPositions(ChannelsRecyclerFragment.this);
            // With nothing selected the action is ignored and the mode stays open.
            if (!selectedPositions.isEmpty()) {
                handleMenuItem(item, selectedPositions);
                mode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ImprovedRecyclerView r = getRecyclerView();
            ChannelsAdapter adapter = getAdapter();
            // Removes the highlight from every laid-out row, since the highlight is the only
            // record of the selection.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder vh = r.findViewHolderForItemId(adapter.getItemId(i));
                if (vh != null && vh != draggedHolder) {
                    vh.itemView.setSelected(false);
                }
            }

            draggedHolder = null;
            actionMode = null;
        }
    }

    /**
     * PIN dialog listener that applies a parental-lock change to the captured channels after the
     * PIN is verified. Its parcel form is the partial flag as an int, then the item list.
     */
    private static class ToggleParentControlListener implements PinCodeHelper.PinCodeDialogListener {
        public static final Parcelable.Creator<ToggleParentControlListener> CREATOR =
                new Parcelable.Creator<ToggleParentControlListener>() {

                    @Override
                    public ToggleParentControlListener createFromParcel(Parcel parcel) {
                        return new ToggleParentControlListener(parcel);
                    }

                    @Override
                    public ToggleParentControlListener[] newArray(int i) {
                        return new ToggleParentControlListener[i];
                    }
                };
        private final ChannelsAdapter.SelectionResult state;

        ToggleParentControlListener(ChannelsAdapter.SelectionResult selectionState) {
            state = selectionState;
        }

        /**
         * Must read in the order writeToParcel writes: the flag as an int, then the list.
         */
        ToggleParentControlListener(Parcel parcel) {
            state = new ChannelsAdapter.SelectionResult();
            state.partial = parcel.readInt() != 0;
            parcel.readList(state.items, null);
        }

        @Override
        public void onPinVerified(Object target, Context context) {
            ActivityHost registrant = (ActivityHost) target;
            // The change is applied only here; a denied PIN goes to the empty onCancel and leaves
            // the database untouched.
            applyChanges(context);
        }

        public void onCancel() {
            // empty
        }

        @Override
        public void onPinDenied(Object target) {
            ActivityHost activityHost = (ActivityHost) target;
            onCancel();
        }

        /**
         * Writes the flag for each captured channel through DatabaseWriter, then calls refresh on
         * the parental-control lock settings.
         */
        public void applyChanges(Context context) {
            DatabaseWriter writer = new DatabaseWriter(context);
            for (String item : (List<String>) state.items) {
                writer.setChannelParentalControl(state.partial, item);
            }

            LockSettings lockSettings = ParentalLockSettings.parentalControl(context);
            lockSettings.refresh();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(state.partial ? 1 : 0);
            dest.writeList(state.items);
        }
    }

    /**
     * Handles taps and long presses when the host is not ready, giving multi-select instead of the
     * context menu.
     */
    private class ItemClickListener implements ChannelsAdapter.ItemActionHandler {

        @Override
        public boolean handleLongClick(Object data) {
            // Only the first long press starts the mode; the row is marked selected before
            // starting, so onPrepareActionMode counts it and the title reads 1.
            if (actionMode == null) {
                var vh = (ItemViewHolder) data;
                vh.itemView.setSelected(true);
                actionMode = ((AppCompatActivity)requireActivity()).startSupportActionMode(actionModeCallback);
            }
            return false;
        }

        @Override
        public boolean handleClick(Object data, View view) {
            // In selection mode a tap toggles the row. Deselecting the last row ends the mode;
            // otherwise invalidate refreshes the title and menu. True reports the tap as handled,
            // while outside the mode false is returned.
            if (actionMode != null) {
                var vh = (ItemViewHolder) data;
                vh.itemView.setSelected(!vh.itemView.isSelected());
                List<Integer> selectedPositions = getSelectedPositions(ChannelsRecyclerFragment.this);

                if (selectedPositions.isEmpty()) {
                    actionMode.finish();
                } else {
                    actionMode.invalidate();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Callbacks for loader 0: notify listeners, show progress while loading and hand the finished
     * cursor to the adapter.
     */
    private class ChannelsLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @NonNull
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            List<LoadStateListener> iteratable = new ArrayList<>(loadStateListeners);
            for (LoadStateListener loadStateListener : iteratable) {
                loadStateListener.onLoading();
            }

            // The view may not exist yet when the loader is created, hence the null check.
            ImprovedRecyclerView recyclerView = getRecyclerView();
            if (recyclerView != null) {
                recyclerView.showProgress();
            }

            // The query inputs are read only at creation, so later changes need
            // restartChannelsLoader to take effect.
            return getAdapter().createLoader(playlistId, getCategory(), filter, null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            // Progress is hidden and the cursor swapped in before listeners learn the data is
            // ready.
            getRecyclerView().hideProgress();
            getAdapter().swapCursor(cursor);

            List<LoadStateListener> iteratable = new ArrayList<>(loadStateListeners);
            for (LoadStateListener loadStateListener : iteratable) {
                loadStateListener.onLoaded();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader loader) {
            // Drops the adapter's cursor on reset so it no longer refers to the loader's data.
            getAdapter().changeCursor(null);
            List<LoadStateListener> iteratable = new ArrayList<>(loadStateListeners);
            for (LoadStateListener loadStateListener : iteratable) {
                loadStateListener.onReset();
            }
        }
    }

    static {
        menuIdToSortMode.put(R.id.menu_sort_by_manual, AppPreferences.ChannelsSortMode.Manual);
        menuIdToSortMode.append(R.id.menu_sort_by_number, AppPreferences.ChannelsSortMode.Number);
        menuIdToSortMode.append(R.id.menu_sort_by_name, AppPreferences.ChannelsSortMode.Name);
        menuIdToSortMode.append(R.id.menu_sort_by_url, AppPreferences.ChannelsSortMode.Url);
    }

    /**
     * The ids must match those given to menu.add in onCreateContextMenu and addSelectionMenuItems:
     * 0 play, 1 favorite, 2 parental lock, 3 edit, 4 set default, 5 TV guide. Returns false for any other id
     * so the caller can pass the item on.
     */
    private boolean handleMenuItem(MenuItem item, List<Integer> positions) {
        switch (item.getItemId()) {
            case 1 -> {
                ChannelsAdapter adapter = getAdapter();
                // Receives every selected position, so one action covers the whole selection.
                adapter.updateFavorites(positions);
                return true;
            }
            case 2 -> {
                ParentalControlGate parentalControlHelper = parentControlHelper;
                Context context = getContext();
                LockSettings lockSettings = ParentalLockSettings.parentalControl(context);
                ToggleParentControlListener listener =
                        new ToggleParentControlListener(
                                getAdapter().computeSelection(positions));

                // The selection is captured into the listener before the gate runs, because the
                // caller finishes the action mode right after this returns and that clears the
                // highlights getSelectedPositions reads.
                parentalControlHelper.requestChange(lockSettings, !lockSettings.isEnabled(), listener, false);
                return true;
            }
            case 0 -> {
                // Ids 0, 3, 4 and 5 are only offered for a single row, so only the first position is
                // used.
                int position = positions.iterator().next();
                playChannel(position);
                return true;
            }
            case 3 -> {
                int position = positions.iterator().next();
                showChannelDialog(position);
                return true;
            }
            case 4 -> {
                int position = positions.iterator().next();

                ChannelsAdapter adapter = getAdapter();
                Cursor cursor = adapter.getCursorAt(position);
                // getCursorAt may return null; then nothing happens, but the item still counts as
                // handled.
                if (cursor != null) {
                    host.selectChannel(adapter.getItemId(position),
                            adapter.readName(cursor));
                }
                return true;
            }
            case 5 -> {
                int position = positions.iterator().next();

                ChannelsAdapter adapter = getAdapter();
                Cursor cursor = adapter.getCursorAt(position);
                if (cursor != null) {
                    // Opens the program schedule for the row's channel id and name within the
                    // current playlist.
                    ProgramScheduleActivity.start(getContext(), playlistId, adapter.getItemId(position),
                            adapter.readName(cursor));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the keys written by setChannelsArguments; with no arguments only the category gets a
     * default, and playlistId keeps its current value.
     */
    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            playlistId = arguments.getLong("playlist_id");
            category = ChannelCategory.of(arguments.getString("category"),
                    arguments.getBoolean("favorites"));
            showFavoritesTip = arguments.getBoolean("show_favorites_tip");
        } else {
            category = ChannelCategory.createDefault();
        }
    }

    /**
     * Selection exists only as the item views' selected state, so each item's holder is looked up
     * by its stable id. Rows with no holder currently laid out are not counted. Example: ten items
     * with rows 2 and 5 highlighted give [2, 5].
     */
    static List<Integer> getSelectedPositions(ChannelsRecyclerFragment fragment) {
        ArrayList<Integer> items = new ArrayList<>();
        RecyclerView recyclerView = fragment.getRecyclerView();
        ChannelsAdapter adapter = fragment.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder h = recyclerView.findViewHolderForItemId(adapter.getItemId(i));
            if (h != null && h.itemView.isSelected()) {
                items.add(i);
            }
        }
        return items;
    }

    // Update menu.
    private void addSelectionMenuItems(Menu menu, List<Integer> list) {
        ChannelsAdapter adapter = getAdapter();

        if (adapter != null) {
            // FULL means every selected row is a favorite. Example: three rows selected, two of
            // them favorites, is not FULL, so the item offers to set favorite.
            SelectionState state =
                    CommonUtils.computeFillState(
                            adapter.getCursor(),
                            list,
                            new ru.bellevio.android.iptv.common.widget.recycler.FavoritePredicate(
                                    adapter));
            boolean notAllFavorites = state != SelectionState.FULL;

            int textId;
            int iconId;
            if (notAllFavorites) {
                textId = R.string.contextFavoriteSet;
                iconId = R.drawable.ic_favorite_white;
            } else {
                textId = R.string.contextFavoriteRemove;
                iconId = R.drawable.ic_favorite_border_white;
            }

            // Id 1 matches the favorite case in handleMenuItem; order 2 places it after edit and
            // the TV guide.
            MenuItem item = menu.add(0, 1, 2, textId);
            item.setIcon(iconId);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // The parental item appears only when the blocked predicate matches none of the
            // selected rows (EMPTY).
            if (CommonUtils.computeFillState(
                            adapter.getCursor(),
                            list,
                            new ru.bellevio.android.iptv.common.widget.recycler.ParentalToggleBlockedPredicate(adapter))
                    == SelectionState.EMPTY) {
                // Offers to lock unless every selected row is already locked, in which case it
                // offers removal.
                if (CommonUtils.computeFillState(
                                adapter.getCursor(), list, new ru.bellevio.android.iptv.common.widget.recycler.ParentalLockPredicate(adapter))
                        != SelectionState.FULL) {
                    textId = R.string.contextParentControlSet;
                    iconId = R.drawable.ic_lock_open_grey_600_36dp;
                } else {
                    textId = R.string.contextParentControlRemove;
                    iconId = R.drawable.ic_lock_grey_600_36dp;
                }

                // Id 2 routes to the PIN-guarded toggle in handleMenuItem.
                item = menu.add(0, 2, 3, textId);
                item.setIcon(iconId);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        // Edit, TV guide and set-default act on one channel, so they appear only for a single selection, and
        // set-default only in TV mode.
        if (list.size() == 1) {
            menu.add(0, 3, 1, R.string.contextEditChannel)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 5, 1, R.string.tv_guide)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Set-default appears only when a host exists and reports TV mode.
            final ActivityHost _host = host;
            if (_host != null
                    && (_host.isTvMode())) {

                menu.add(0, 4, 5, R.string.contextSetDefault)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    public long getPlaylistId() {
        return playlistId;
    }

    protected AppPreferences getSettings() {
        return AppPreferences.getInstance(getContext());
    }

    /**
     * Возвращает режим отображения списка каналов.
     *
     * @return тип отображения
     */
    public abstract AppPreferences.ChannelsViewMode getSortType();

    /**
     * Rows with channel id 0 or no cursor are skipped; otherwise the host receives the id, number,
     * name and protection flag.
     */
    protected void showChannelDialog(int position) {
        ChannelsAdapter adapter = getAdapter();
        long channelId = adapter.getItemId(position);
        if (channelId != 0L) {
            Cursor cursor = adapter.getCursorAt(position);
            if (cursor != null) {
                host.updateChannel(
                        channelId,
                        adapter.readNumber(cursor),
                        adapter.readName(cursor),
                        adapter.isProtected(cursor));
            }
        }
    }

    /**
     * Closes any open selection mode and always turns dragging off, including manual-sort dragging
     * switched on from the options menu.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        getAdapter().updateDragHelper(false);
    }

    /**
     * Builds a channel from the row plus the current category and resolves it with
     * ChannelValidator; a null result plays nothing.
     */
    public void playChannel(int position) {
        ChannelsAdapter adapter = getAdapter();
        Cursor cursor = adapter.getCursorAt(position);

        if (cursor != null) {
            ChannelCategory category = this.category;
            String categoryId = category.getId();
            boolean isFavoriteCategory = category.isFavorites();
            Channel item = adapter.readPlayerItem(categoryId, isFavoriteCategory, cursor);
            PlaybackItem uri =
                    ChannelValidator.resolve(requireContext(), getChildFragmentManager(), item);
            if (uri != null) {
                host.playItem(uri);
            }
        }
    }

    /**
     * Listeners hear loading, loaded and reset of loader 0; duplicates are allowed, and each copy
     * is called.
     */
    public void addLoadStateListener(LoadStateListener loadStateListener) {
        loadStateListeners.add(loadStateListener);
    }

    /**
     * Uses the same id 0 as initLoader in onViewCreated, so the running query is replaced by one
     * with the current playlist, category and filter.
     */
    protected void restartChannelsLoader() {
        getLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    public abstract ChannelsAdapter getAdapter();

    /**
     * The keys must match those read in initArguments.
     */
    public void setChannelsArguments(long playlistId, ChannelCategory category, boolean showFavoritesTip) {
        Bundle args = new Bundle();
        args.putLong("playlist_id", playlistId);
        args.putString("category", category.getId());
        args.putBoolean("favorites", category.isFavorites());
        args.putBoolean("show_favorites_tip", showFavoritesTip);
        setArguments(args);
    }

    /**
     * Before the fragment is added the value is only stored; onCreateLoader reads it when the
     * loader is first created.
     */
    public void setFilter(String str) {
        if (!CommonUtils.areEqual(str, filter)) {
            filter = str;
            if (isAdded()) {
                restartChannelsLoader();
            }
        }
    }

    /**
     * A restart needs the adapter, so before it exists only the field changes; onViewCreated later
     * overwrites the field from the host.
     */
    public void setPlaylistId(long playlistId) {
        if (this.playlistId != playlistId) {
            this.playlistId = playlistId;
            if (getAdapter() != null) {
                restartChannelsLoader();
            }
        }
    }

    public interface LoadStateListener {
        void onReset();

        void onLoaded();

        void onLoading();
    }

    /**
     * Удаляем LoadStateListener.
     *
     * @param loadStateListener Слушатель.
     */
    public void removeLoadStateListener(LoadStateListener loadStateListener) {
        loadStateListeners.remove(loadStateListener);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The gate is built with the bare activity host, and then host is replaced by the
        // decorator, so every later host call goes through the wrapper. The activity must
        // implement ActivityHost, or the cast throws.
        ActivityHost activityHost = host = (ActivityHost) requireActivity();
        parentControlHelper = new ParentalControlGate(activityHost, context, getParentFragment());
        host = new ParentalControlChannelPlayDecorator(host);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem menuItem) {
        // Context-menu selections are offered to every fragment in turn, so a fragment not on
        // screen returns false and leaves the item to the visible one.
        int onScreen = getUserVisibleHint() && isVisible() && getView().isShown() ? 1 : 0;
        if (onScreen == 0)
            return false;

        ContextMenu.ContextMenuInfo menuInfo = menuItem.getMenuInfo();
        // The context menu is registered on ImprovedRecyclerView, whose info carries the pressed
        // row's position.
        int position = ((ImprovedRecyclerView.RecyclerContextMenuInfo) menuInfo).position;

        // Ids that handleMenuItem does not know fall back to the superclass.
        if (!handleMenuItem(menuItem, Collections.singletonList(position))) {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before sortMode is read, because the stored sort mode depends on whether the
        // category is favorites.
        initArguments();

        sortMode = getSettings().getChannelsSortMode(category.isFavorites());
        setHasOptionsMenu(true);
        // Unregistered again in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo != null) {
            ImprovedRecyclerView.RecyclerContextMenuInfo infoWrapper = (ImprovedRecyclerView.RecyclerContextMenuInfo) menuInfo;
            // Play (id 0) is offered only in the context menu, never in selection mode.
            menu.add(0, 0, 0, R.string.contextPlayChannel);
            addSelectionMenuItems(menu, Collections.singletonList(infoWrapper.position));
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Fragment parent = this.getParentFragment();
        // The sort menu is added only when there is no parent fragment or the parent reports
        // itself visible.
        if (parent == null || parent.getUserVisibleHint()) {
            SubMenu subMenu = menu.addSubMenu(0, R.id.menu_sort_by, 1, R.string.menu_sort_by);
            MenuItemCompat.setShowAsAction(subMenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_NEVER);
            MenuItem item = subMenu.add(0, R.id.menu_sort_by_number, 0, R.string.menu_sort_by_number);
            item.setChecked(sortMode.equals(AppPreferences.ChannelsSortMode.Number));
            item = subMenu.add(0, R.id.menu_sort_by_name, 0, R.string.menu_sort_by_name);
            item.setChecked(sortMode.equals(AppPreferences.ChannelsSortMode.Name));
            item = subMenu.add(0, R.id.menu_sort_by_url, 0, R.string.menu_sort_by_url);
            item.setChecked(sortMode.equals(AppPreferences.ChannelsSortMode.Url));

            // Manual ordering is offered only for favorites.
            if (category.isFavorites()) {
                AppPreferences appPreferences = AppPreferences.getInstance(requireContext());

                int resId = appPreferences.isTvMode() ?
                        R.string.menu_sort_by_manual_tv : R.string.menu_sort_by_manual;
                item = subMenu.add(0, R.id.menu_sort_by_manual, 0, resId);
                item.setChecked(sortMode.equals(AppPreferences.ChannelsSortMode.Manual));
            }
            // Exclusive checking makes the sort items behave as radio choices.
            subMenu.setGroupCheckable(0, true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        View v = super.onCreateView(inflater, container, state);

        ImprovedRecyclerView r = getRecyclerView();
        // Favorites get a header whose hint fills the set-favorite label into its template, with
        // the hint hidden when the tip is off; uncategorized lists get their own header.
        if (category.isFavorites()) {
            View header = inflater.inflate(R.layout.list_favorites_header, container, false);
            TextView title = header.findViewById(R.id.description);
            if (showFavoritesTip) {
                title.setText(String.format(getString(R.string.view_favorites_header),
                        getString(R.string.contextFavoriteSet)));
            } else {
                title.setVisibility(View.GONE);
            }
            r.addHeaderView(header);
        } else if (category.isUncategorized()) {
            View header = inflater.inflate(R.layout.list_uncategorized_header, container, false);
            r.addHeaderView(header);
        }

        View footer = inflater.inflate(R.layout.list_transparent_footer, container, false);
        r.addFooterView(footer);
        // The progress indicator shows until onLoadFinished hides it.
        r.showProgress();

        // The view's tag carries the category title.
        v.setTag(category.getTitle(v.getContext()));
        return v;
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        // Detaches the adapter from the list before the fragment is destroyed.
        getRecyclerView().setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // A null result means the id is not a sort choice.
        AppPreferences.ChannelsSortMode newSortMode = menuIdToSortMode.get(itemId);

        if (newSortMode == null) {
            return super.onOptionsItemSelected(item);
        } else {
            // A new mode is saved separately for favorites and other lists, the menu is rebuilt to
            // move the check, and the list reloads (only while attached to an activity). Choosing
            // Manual again while already manual turns on drag reordering instead.
            if (sortMode != newSortMode) {
                sortMode = newSortMode;
                getSettings().setChannelsSortMode(newSortMode, category.isFavorites());
                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                    restartChannelsLoader();
                }
            } else if (newSortMode.equals(AppPreferences.ChannelsSortMode.Manual)) {
                getAdapter().updateDragHelper(true);
            }
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences settings = getSettings();
        // Read again on each resume, so a changed show-numbers setting redraws all rows.
        getAdapter().setShowNumbers(settings.isShowChannelNumbers());
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("playlist_id", playlistId);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // If no loader with id 0 exists, getLoader returns null and the exception from forceLoad
        // is caught and logged.
        if ("match_favorites".equals(key)) {
            try {
                getLoaderManager().getLoader(0).forceLoad();
            } catch (Exception exc) {
                AppLogger.getInstance().logError(TAG, "forceRestartLoader", exc);
            }
        }

        // Checked independently of the match_favorites test above. A TV-mode change rebuilds the
        // options menu and sets the adapter again, so every row is bound anew.
        if ("tv_mode".equals(key)) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
            getRecyclerView().setAdapter(getAdapter());
        } else if (PreferenceKeys.isParentalLockKey(key)) {
            restartChannelsLoader();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedState) {
        super.onViewCreated(view, savedState);
        // The host's playlist id replaces any value from the arguments or setPlaylistId.
        playlistId = host.getPlaylistId();

        ChannelsAdapter adapter = getAdapter();
        // A plain tap plays the row; the long press here does nothing and returns false.
        adapter.setItemClickListener(new ChannelsAdapter.ItemClickListener() {
            @Override
            public boolean onItemLongClick(Cursor c, View anchor) {
                return false;
            }

            @Override
            public void onItemClick(int position, View index) {
                playChannel(position);
            }
        });
        adapter.setEpgListener(host.getEpgInfoListener());

        ImprovedRecyclerView r = getRecyclerView();
        r.setAdapter(adapter);
        r.setNestedScrollingEnabled(true);
        // A ready host gets row actions through the context menu.
        if (host.isReady()) {
            super.registerForContextMenu(r);
        } else {
            // Otherwise a long press starts the selection mode.
            adapter.addItemHandler(itemClickListener);
        }

        // initLoader reuses an existing loader 0 and redelivers its data instead of starting a new
        // query.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    public String getFilter() {
        return filter;
    }

    public ChannelCategory getCategory() {
        // Covers calls that arrive before onCreate has read the arguments.
        if (category == null) {
            initArguments();
        }
        return category;
    }
}
