/*
 * Binds channel rows from a content-provider cursor to a RecyclerView, builds the query and loader
 * that fetch those rows, and turns a row into a playable Channel whose per-channel stream settings
 * fall back to app preferences. swapCursor caches column indices from each new cursor, and every
 * read helper relies on them, so rows must come from a cursor that carries the COLUMNS projection.
 * When the favorites list is sorted manually outside TV mode, a DragController exists and every
 * adapter position is remapped through it before it reaches the base cursor adapter. Clicks go
 * through the registered ItemActionHandlers in order before the holder's own click handling runs.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lib.core.data.tvg.query.QueryBuilder;
import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.icons.ChannelAdapterListener;
import ru.bellevio.android.iptv.common.icons.ChannelSettings;
import ru.bellevio.android.iptv.common.icons.Placeholder;
import ru.bellevio.android.iptv.common.parent.ParentalLockSettings;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.media.StreamSettings.AspectRatio;
import ru.bellevio.android.iptv.common.player.media.StreamSettings.DecoderMode;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.AppPreferences.ChannelsSortMode;
import ru.bellevio.android.iptv.common.util.AppUtils;
import ru.bellevio.android.iptv.common.util.CollatorUtil;
import ru.bellevio.android.iptv.common.util.SelectionState;

public abstract class ChannelsAdapter extends CursorRecyclerAdapter implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Projection passed by createLoader. swapCursor and readCatchup look these names up, and
     * getColumnIndexOrThrow fails if a required one is absent.
     */
    private static final String[] COLUMNS = {
            "_id",
            "playlist_id",
            "url",
            "number",
            "name",
            "http_user_agent",
            "logo",
            "category",
            "tvg_id",
            "tvg_name",
            "tvg_shift",
            "favorite",
            "parental_control",
            "sort_id",
            "codec",
            "chromecast_codec",
            "aspect_ratio",
            "scale",
            "audio_track",
            "subtitles_track",
            "catchup_type",
            "catchup_template",
            "catchup_days",
            "category_parental_control",
    };

    /**
     * Non-null only while manual drag sorting is active. Whether it is set decides if
     * getSourcePosition remaps positions and if swapCursor rebuilds the drag order.
     */
    private DragController dragController;
    protected final Context context;
    private final LayoutInflater inflater;
    private final ChannelSettings channelSettings;
    private boolean showNumbers;
    private final Placeholder placeholder;

    /**
     * Category of the current list. The constructor sets it, each buildQuery call replaces it, and
     * getPlayerItem and updateDragHelper read it.
     */
    private ChannelCategory filter;
    /**
     * ItemActionHandler objects, asked in insertion order by dispatchItemClick and
     * dispatchItemLongClick. The first one that returns true stops the chain.
     */
    private final List handlers = new ArrayList<>();

    private ItemClickListener clickListener;

    /**
     * Column indices cached by swapCursor for the current cursor. favorite, parental_control,
     * sort_id and http_user_agent are looked up with getColumnIndex instead of
     * getColumnIndexOrThrow.
     */
    private int playlistIdColumn;
    private int urlColumn;
    private int numberColumn;
    private int nameColumn;
    private int logoColumn;
    private int favoriteColumn;
    private int parentalControlColumn;
    private int sortIdColumn;
    private int httpUserAgentColumn;
    private int tvgIdColumn;
    private int tvgNameColumn;
    private int tvgShiftColumn;
    private int codecColumn;
    private int chromecastCodecColumn;
    private int aspectRatioColumn;
    private int scaleColumn;
    private int audioTrackColumn;
    private int subtitlesTrackColumn;
    private int categoryParentalControlColumn;

    /**
     * Optional. When set, readLogo casts it to ChannelAdapterListener.
     */
    private EpgInfoListener epgListener;
    protected RecyclerView recyclerView;

    public interface EpgInfoListener {
    }

    public interface ItemActionHandler {
        /**
         * Called when the user clicks an item.
         * @param holder clicked item.
         * @param view clicked view.
         * @return <code>true</code> if handled; no further handlers are called then.
         */
        boolean handleClick(Object holder, View view);

        /**
         * Called when the user long presses an item.
         * @param holder clicked item.
         * @return <code>true</code> if handled; no further handlers are called then.
         */
        boolean handleLongClick(Object holder);
    }

    public interface ItemClickListener {
        void onItemClick(int position, View v);
        boolean onItemLongClick(Cursor cursor, View v);
    }

    public ChannelsAdapter(@NonNull Context context,
                           boolean showChannelNumbers,
                           @NonNull ChannelCategory category) {
        // Starts with no cursor; rows arrive only through swapCursor.
        super(null);
        this.context = context;
        inflater = LayoutInflater.from(context);
        channelSettings = ChannelSettings.getInstance(context);
        placeholder = new Placeholder(context);

        this.showNumbers = showChannelNumbers;
        filter = category;
        // restart is false here and no controller exists yet, so this call creates nothing. Drag
        // mode can only start later, when the favorites sort preference changes.
        updateDragHelper(false);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The adapter receives the tv_mode and sort-mode changes only while attached.
        // onDetachedFromRecyclerView removes the registration again.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
        // A controller created before attachment gets its touch helper and snackbar now.
        if (dragController != null)
            dragController.attach(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        if (dragController != null)
            dragController.detach();

        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
        this.recyclerView = null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Maps the visible slot through the drag order, so the base adapter binds the cursor row
        // that was dragged into this slot.
        super.onBindViewHolder((ItemViewHolder) holder, getSourcePosition(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final ItemViewHolder holder = createHolder(parent);
        final View view = getClickableView(holder);

        // The listeners go on whatever getClickableView returns, which a subclass may narrow to a
        // child view instead of the whole item.
        view.setOnClickListener(new HolderClickListener(this, holder));
        view.setOnLongClickListener(new HolderLongClickListener(this, holder));
        view.setLongClickable(true);

        return holder;
    }

    public boolean isCategoryLocked(@NonNull Cursor c) {
        // A NULL flag counts as unlocked.
        return !c.isNull(categoryParentalControlColumn) && c.getInt(categoryParentalControlColumn) != 0;
    }

    protected static @Nullable CatchupInfo readCatchup(@NonNull Cursor c) {
        // Columns are looked up by name because this static method cannot use the cached indices.
        // A NULL catchup_type means the channel has no catchup data.
        int columnIndex = c.getColumnIndexOrThrow("catchup_type");

        if (c.isNull(columnIndex))  {
            return null;
        } else {
            return new CatchupInfo(ImportMode.fromValue(c.getInt(columnIndex)),
                    c.getString(c.getColumnIndexOrThrow("catchup_template")),
                    c.getInt(c.getColumnIndexOrThrow("catchup_days")));
        }
    }
    /**
     * Drag sorting is turned on only when restart is true, the list is favorites, the app is not
     * in TV mode and the sort mode is Manual. Every other call tears down an existing controller.
     * Example: switching the favorites sort to Manual calls this with true and creates a
     * controller, while toggling tv_mode calls it with false and removes the controller. A
     * controller that already exists is kept, not rebuilt.
     */
    public void updateDragHelper(boolean restart) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        boolean isFavorites = filter.isFavorites();
        ChannelsSortMode sortMode = prefs.getChannelsSortMode(isFavorites);
        if (restart && isFavorites && !prefs.isTvMode() && sortMode == ChannelsSortMode.Manual) {
            if (dragController == null) {
                dragController = new DragController(context, this);
                if (recyclerView != null)
                    dragController.attach(recyclerView);
            }
        } else if (dragController != null) {
            dragController.detach();
            dragController = null;
        }
    }

    public boolean isParentalControlled(@Nullable Cursor cursor) {
        if (cursor != null) {
            // A row is locked either by its own flag or by its category's flag. NULL cells count
            // as unlocked, and a null cursor gives false.
            return (!cursor.isNull(parentalControlColumn) && cursor.getInt(parentalControlColumn) != 0) || isCategoryLocked(cursor);
        }
        return false;
    }

    /**
     * A row is protected only when the global parental control switch is on and the channel or its
     * category is locked.
     */
    public boolean isProtected(@Nullable Cursor cursor) {
        return ParentalLockSettings.parentalControl(context).isEnabled()
                && isParentalControlled(cursor);
    }

    /**
     * Subclasses inflate their item layout here. onCreateViewHolder then attaches the click
     * listeners to the result.
     */
    protected abstract ItemViewHolder createHolder(@NonNull ViewGroup parent);

    public boolean isFavorite(@Nullable Cursor cursor) {
        return cursor != null && !cursor.isNull(favoriteColumn) && cursor.getInt(favoriteColumn) != 0;
    }

    /**
     * Handlers run in registration order, and the first one that returns true consumes the click.
     * If none does, the holder's own onClick runs on its item view, so a handler that returns
     * false still lets the default click happen.
     */
    public void dispatchItemClick(ItemViewHolder holder, View v) {
        for (Object handlerObj : handlers) {
            ItemActionHandler handler = (ItemActionHandler) handlerObj;
            if (handler.handleClick(holder, v)) {
                return;
            }
        }

        // Simulate click
        holder.onClick(holder.itemView);
    }

    /**
     * Returns false when no handler consumes the long press. While drag is active, the
     * DragController handler consumes it whenever more than one item exists.
     */
    public boolean dispatchItemLongClick(ItemViewHolder holder, View v) {
        for (Object handlerObj : handlers) {
            ItemActionHandler handler = (ItemActionHandler) handlerObj;
            if (handler.handleLongClick(holder)) {
                return true;
            }
        }
        return false;
    }

    public void addItemHandler(ItemActionHandler handler) {
        handlers.add(handler);
    }

    public void removeItemHandler(ItemActionHandler handler) {
        handlers.remove(handler);
    }

    public void setItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setEpgListener(EpgInfoListener listener) {
        epgListener = listener;
    }

    /**
     * Rebinds every row only when the value actually changes, because formatTitle reads this flag
     * during binding.
     */
    public void setShowNumbers(boolean showNumbers) {
        if (showNumbers != this.showNumbers) {
            this.showNumbers = showNumbers;
            notifyDataSetChanged();
        }
    }

    /**
     * Treats the selected rows as a group. When computeFillState reports FULL, isFavorite is false
     * and the rows are unmarked; otherwise they all become favorites. Only rows whose current flag
     * differs from the target are written, each through its own asynchronous DatabaseWriter call
     * keyed by name and url.
     */
    public void updateFavorites(List<Integer> positions) {

        Cursor c = getCursor();
        SelectionState state = CommonUtils.computeFillState(getCursor(), positions, cursor -> isFavorite(cursor));
        boolean isFavorite = state != SelectionState.FULL;

        for (int i: positions) {
            // Positions the cursor cannot reach are skipped without error.
            if (c.moveToPosition(i)) {
                String name = c.getString(nameColumn);
                String url = c.getString(urlColumn);

                if (isFavorite(c) != isFavorite) {
                    new DatabaseWriter(context).setFavoriteAsync(name, url, isFavorite);
                }
            }
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Indices are recomputed only for a new, non-null cursor. Required columns throw
        // IllegalArgumentException if the cursor lacks them.
        if (newCursor != null && newCursor != getCursor()) {
            playlistIdColumn = newCursor.getColumnIndexOrThrow("playlist_id");
            urlColumn = newCursor.getColumnIndexOrThrow("url");
            numberColumn = newCursor.getColumnIndexOrThrow("number");
            nameColumn = newCursor.getColumnIndexOrThrow("name");
            logoColumn = newCursor.getColumnIndexOrThrow("logo");
            favoriteColumn = newCursor.getColumnIndex("favorite");
            parentalControlColumn = newCursor.getColumnIndex("parental_control");
            sortIdColumn = newCursor.getColumnIndex("sort_id");
            httpUserAgentColumn = newCursor.getColumnIndex("http_user_agent");
            tvgIdColumn = newCursor.getColumnIndexOrThrow("tvg_id");
            tvgNameColumn = newCursor.getColumnIndexOrThrow("tvg_name");
            tvgShiftColumn = newCursor.getColumnIndexOrThrow("tvg_shift");
            codecColumn = newCursor.getColumnIndexOrThrow("codec");
            chromecastCodecColumn = newCursor.getColumnIndexOrThrow("chromecast_codec");
            aspectRatioColumn = newCursor.getColumnIndexOrThrow("aspect_ratio");
            scaleColumn = newCursor.getColumnIndexOrThrow("scale");
            audioTrackColumn = newCursor.getColumnIndexOrThrow("audio_track");
            subtitlesTrackColumn = newCursor.getColumnIndexOrThrow("subtitles_track");
            categoryParentalControlColumn = newCursor.getColumnIndexOrThrow("category_parental_control");
        }

        // After the swap, the drag order is reset to identity for the new row count, which drops
        // any reorder that has not been saved.
        Cursor old = super.swapCursor(newCursor);
        if (dragController != null)
            dragController.buildPositions();

        return old;
    }

    /**
     * Builds the selection through buildQuery, which also replaces filter, and returns a loader
     * over the channels URI with the fixed projection.
     */
    public final CursorLoader createLoader(long playlistId,
                                           @NonNull ChannelCategory category,
                                           @Nullable String filterText,
                                           @Nullable Consumer<QueryBuilder> additionalFilter) {
        QueryBuilder qb = buildQuery(playlistId, category.isFavorites(), category.getCategoryName(), filterText,
                additionalFilter);
        return new CursorLoader(context,
                ProviderUris.getInstance().getChannelsUri(),
                COLUMNS,
                qb.getSelection(), qb.getSelectionArgs(), qb.getSortOrder());
    }

    @Override
    public long getItemId(int position) {
        // Ids use the same drag mapping as binding, so findViewHolderForItemId in DragController
        // finds rows after they move.
        return super.getItemId(getSourcePosition(position));
    }

    public DragController getDragController() {
        return dragController;
    }

    @Override
    public int getItemViewType(int position) {
        // View types use the drag mapping too, so the view type stays consistent with the row that
        // gets bound.
        return super.getItemViewType(getSourcePosition(position));
    }

    /**
     * Returns the position unchanged when no drag is active. Otherwise the controller's list gives
     * the cursor row shown in this slot.
     */
    private Integer getSourcePosition(int position) {
        return dragController != null ? dragController.getSourcePosition(position) : position;
    }

    /**
     * Every query filters by playlist. It then adds either the favorites flag or the named
     * category, then the optional parental and text filters, then the caller's additions, and
     * finally the sort order. With favorites false and a null category, the whole playlist
     * matches.
     */
    public final QueryBuilder buildQuery(
            long playlistId,
            boolean favorites,
            String category,
            String filterText,
            @Nullable Consumer<QueryBuilder> additionalFilter) {
        filter = ChannelCategory.create(category, favorites);

        AppPreferences prefs = AppPreferences.getInstance(context);

        QueryBuilder cb = new QueryBuilder();
        cb.addCondition("playlist_id=?", String.valueOf(playlistId));

        if (favorites) {
            cb.addCondition("favorite=?", "1");
        } else {
            if (category != null) {
                cb.addCondition("category=?", category);
            }
        }

        if (prefs.isHideParentalLockChannels() && ParentalLockSettings.parentalControl(context).isEnabled()) {
            // In SQL, IS NOT keeps rows whose flag is NULL, which a plain != would drop.
            cb.addCondition("parental_control IS NOT ?", "1");
            cb.addCondition("category_parental_control IS NOT ?", "1");
        }

        if (!TextUtils.isEmpty(filterText)) {
            // The filter text is converted by CollatorUtil.getSortKey and matched anywhere inside
            // normalized_name through the GLOB * wildcards. A key that comes out empty adds no
            // condition.
            String query = CollatorUtil.getSortKey(filterText);
            if (!TextUtils.isEmpty(query)) {
                cb.addCondition("channels.normalized_name GLOB ?",
                        "*" + query + "*");
            }
        }

        if (additionalFilter != null) {
            additionalFilter.accept(cb);
        }

        // The order comes from the favorites sort mode or the regular sort mode, chosen by the
        // favorites argument.
        cb.setOrder(prefs.getChannelsSortMode(favorites).getSqlOrder());
        return cb;
    }


    /**
     * computeSelection fills both fields: items holds channel names, and partial copies prohibit.
     */
    public static class SelectionResult {
        public List items = new ArrayList();
        public boolean partial;
    }

    /**
     * Finds which selected rows would change if the group's parental flag were toggled. prohibit
     * is true unless computeFillState reports FULL, and items collects the names of rows whose
     * lock state differs from prohibit. Example: when the state is FULL, prohibit is false and
     * every locked row is listed.
     */
    public SelectionResult computeSelection(List<Integer> positions) {
        SelectionResult result = new SelectionResult();

        Cursor c = getCursor();
        boolean prohibit = CommonUtils.computeFillState(getCursor(), positions,
                cursor -> isParentalControlled(cursor)) != SelectionState.FULL;

        result.partial = prohibit;

        for (int i: positions) {
            if (c.moveToPosition(i)) {
                String name = c.getString(nameColumn);

                if (isParentalControlled(c) != prohibit) {
                    result.items.add(name);
                }
            }
        }

        return result;
    }

    /**
     * Passes the category from the last buildQuery call, or from the constructor if buildQuery has
     * not run.
     */
    public @NonNull Channel getPlayerItem(Cursor c) {
        return readPlayerItem(filter.getCategoryName(),  filter.isFavorites(), c);
    }

    /**
     * Reads the row the cursor is currently on, so the caller must position c first. NULL columns
     * fall back to defaults: the user agent to the override preference, the codec to the hardware
     * acceleration mode, the aspect ratio to the default ratio, scale to 100, the audio and
     * subtitle tracks to -1, and the Chromecast codec to AUTO.
     */
    public @NonNull Channel readPlayerItem(String playlistCategory, boolean isFavorite, Cursor c) {
        String playlistURL = c.getString(urlColumn);
        String userAgent = c.getString(httpUserAgentColumn);
        if (userAgent == null) {
            userAgent = AppPreferences.getInstance(context).getUserAgentOverride();
        }

        String channelId = c.isNull(tvgIdColumn) ? null : c.getString(tvgIdColumn);
        String tvgName = c.getString(tvgNameColumn);
        int tvgShift = c.getInt(tvgShiftColumn);
        // -1 marks a row that has no playlist.
        long playlistId = c.isNull(playlistIdColumn) ? -1 : c.getInt(playlistIdColumn);
        // Calls the base adapter directly on the raw cursor position. This skips the drag mapping,
        // since c already sits on its source row.
        long id = super.getItemId(c.getPosition());
        String name = c.getString(nameColumn);
        int number = c.getInt(numberColumn);
        int position = c.getPosition();
        String logo = readLogo(c);
        // isProtected already takes the global parental switch into account.
        boolean parentalLocked = isProtected(c);

        DecoderMode codec;
        if (!c.isNull(codecColumn)) {
            codec = DecoderMode.fromValue(c.getInt(codecColumn));
        } else {
            codec = AppPreferences.getInstance(context).getHardwareAccelerationMode();
        }

        DecoderMode chromecastCodec;
        if (!c.isNull(chromecastCodecColumn)) {
            chromecastCodec = DecoderMode.fromValue(c.getInt(chromecastCodecColumn));
        } else {
            chromecastCodec = DecoderMode.AUTO;
        }

        AspectRatio aspectRatio;
        if (!c.isNull(aspectRatioColumn)) {
            aspectRatio = AspectRatio.fromValue(c.getInt(aspectRatioColumn));
        } else {
            aspectRatio = AppPreferences.getInstance(context).getDefaultAspectRatio();
        }

        int scale = !c.isNull(scaleColumn) ? c.getInt(scaleColumn) : 100;
        int audio = !c.isNull(audioTrackColumn) ? c.getInt(audioTrackColumn) : -1;
        int subtitles = !c.isNull(subtitlesTrackColumn) ? c.getInt(subtitlesTrackColumn) : -1;

        StreamSettings streamSettings = new StreamSettings(codec, chromecastCodec, aspectRatio, scale, audio, subtitles);

        CatchupInfo catchup = readCatchup(c);

        // The single channel URL is passed for both URL parameters of Channel.
        return new Channel(playlistId, id, playlistURL, playlistURL, playlistCategory, isFavorite,
                name, number, position, channelId, tvgName, tvgShift, logo, userAgent,
                null, parentalLocked, streamSettings, catchup, null);
    }

    protected View getClickableView(ItemViewHolder holder) {
        return holder.itemView;
    }

    /**
     * Prefixes the channel number only while showNumbers is set; otherwise the title is returned
     * unchanged.
     */
    final String formatTitle(String title, Cursor c) {
        return showNumbers ? AppUtils.formatWithNumber(c.getInt(numberColumn), title) : title;
    }

    /**
     * Reports every logo read to the EPG listener, which must be a ChannelAdapterListener when it
     * is set.
     */
    public String readLogo(Cursor c) {
        String logo;

        logo = c.getString(logoColumn);
        if (epgListener != null) {
            ((ChannelAdapterListener) epgListener).onLogoRead(logo);
        }
        return logo;
    }

    /**
     * A tv_mode change always disables drag, and a favorites sort mode change re-evaluates it. All
     * other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean restart;
        if ("tv_mode".equals(key))
            restart = false;
        else if ("favorites_channels_sort_mode".equals(key))
            restart = true;
        else
            return;

        updateDragHelper(restart);
    }

    protected ChannelSettings getChannelSettings() {
        return channelSettings;
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    public ItemClickListener getClickListener() {
        return clickListener;
    }

    protected Drawable getPlaceholder() {
        return placeholder;
    }

    /**
     * Any of the four directions counts as a drag move; DragCallback passes no swipe flags.
     */
    public int getDragDirections() {
        return ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    }

    public String readName(Cursor cursor) {
        return cursor.getString(nameColumn);
    }

    public int readNumber(Cursor cursor) {
        return cursor.getInt(numberColumn);
    }

    /** The row of the channel with that number; -1 when the list has none. */
    public int findPositionByNumber(int number) {
        // Linear scan that returns the first slot whose row carries the number.
        for (int i = 0; i < getItemCount(); i++) {
            Cursor c = getCursorAt(i);
            if (c != null && readNumber(c) == number) {
                return i;
            }
        }
        return -1;
    }

    public int readSortId(Cursor cursor) {
        // NULL gives -1, which never equals a slot index, so clearView writes such rows after any
        // drag.
        return !cursor.isNull(sortIdColumn) ? cursor.getInt(sortIdColumn) : -1;
    }

    public String readUrl(Cursor cursor) {
        return cursor.getString(urlColumn);
    }
}
