/*
 * Keeps a single process-wide record of the playing item and its program guide, each held in an
 * observable value, plus the channel list used to step to the next or previous channel.
 * selectChannel is the entry point. Its first call stores the application context and registers a
 * guide-update listener. It needs a playlist set through setPlaylist. It publishes the new item
 * and then queues a list reload and/or a guide load on the scheduler. updateCurrentProgram places
 * a loaded guide at the playback position and may swap the current item for a catch-up variant. A
 * guide update reloads the guide for the current item.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.ListProgramTimeline;
import ru.bellevio.android.iptv.common.tvg.ProgramTimeline;
import ru.bellevio.android.iptv.common.util.ObservableValue;
import ru.bellevio.android.iptv.common.util.async.Scheduler;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;
import tvg.lib.data.store.TvgRepository;
import tvg.lib.data.store.TvgUpdates;

public class PlaybackManager
{
    private static final String TAG = "h0";

    /**
     * Created lazily by getInstance; there is one per process.
     */
    private static volatile PlaybackManager instance;

    /**
     * Application context, set on the first selectChannel call; loadPlaylist and loadProgramGuide
     * use it, so they need selectChannel to have run first.
     */
    private Context context;
    /**
     * selectChannel refuses to switch while this is null, and updateCurrentProgram builds catch-up
     * options from it.
     */
    private Playlist playlist;


    /**
     * The selected PlaybackItem, or null; updateCurrentProgram may replace it with a catch-up copy
     * of the same channel.
     */
    private final ObservableValue currentItem = new ObservableValue();
    /**
     * The ChannelCurrentProgram for the current item, or null while none is loaded, after a
     * failure, or when the guide source changes.
     */
    private final ObservableValue currentProgram = new ObservableValue();
    /**
     * Channel list of the current item's playlist view, used by getAdjacentChannel; volatile
     * because it is read outside the lock.
     */
    private volatile ScheduleConfig cursorAdapter;
    private final Scheduler scheduler = Scheduler.create();

    public static synchronized PlaybackManager getInstance() {
        if (instance == null)
        {
            instance = new PlaybackManager();
        }
        return instance;
    }

    /**
     * Returns null instead of throwing on any failure, logging it both to Logcat and to AppLogger,
     * so callers must handle a missing guide.
     */
    final ChannelCurrentProgram loadProgramGuide(PlaybackItem item) {
        try {
            Channel channel = item.getChannel();
            List<ProgramInfo> programs;
            // Live playback reads the guide around the wall clock; a channel playing catch-up
            // reads it around its catch-up position instead.
            long now = System.currentTimeMillis();
            CatchupOptions options = channel.getCatchupOptions();
            if (options != null) {
                now = options.getPositionTime();
            }
            programs = TvgRepository.getInstance(context).getPrograms(channel.getTvgId(), now, true);
            return new ChannelCurrentProgram(item, new ListProgramTimeline(channel, programs));
        } catch (Exception e) {
            Log.e(TAG, "error load tvg", e);
            AppLogger.getInstance().logError(TAG, "error load tvg", e);
            return null;
        }
    }

    /**
     * Works out the playback time, moves the guide there, and for live playback may switch the
     * current item to a catch-up URL before publishing the guide.
     */
    final void updateCurrentProgram(ChannelCurrentProgram p, PlaybackItem item) {
        try {

            Channel channel = item.getChannel();

            CatchupOptions options = channel.getCatchupOptions();
            ChannelCurrentProgram current = p;

            long now = System.currentTimeMillis();
            if (current != null) {
                long position = now;
                PlaybackService playbackService = PlaybackServiceHolder.getService();
                if (playbackService != null) {
                    long playerPosition = playbackService.getPlayer().getPlaybackPosition().getPosition();
                    // A position of -1 is treated as the start of the stream.
                    if (playerPosition == -1) playerPosition = 0;
                    if (options != null) {
                        // Catch-up time is the program start plus the player offset, e.g. start T
                        // and offset 600000 ms give T+600000; with no playback service the wall
                        // clock is kept.
                        position = playerPosition + options.getProgram().getStartTime();
                    }
                }

                // The guide's current entry at this position decides whether catch-up can apply.
                ProgramTimeline timeline = current.seekTo(position);

                // Only live playback is checked; an item already in catch-up keeps its options.
                if (options == null) {
                    ProgramInfo currentProgram = timeline.getCurrent();
                    if (currentProgram != null) {
                        options = CatchupHelper.createOptions(playlist, channel, position, now, currentProgram);

                        //Current program has catch-up available - switching current url
                        if (options != null) {
                            //Switch to catch-up URL
                            channel = item.getChannel().withCatchupOptions(options);
                            ChromecastService chromecastService = ChromecastService.getInstance(context);
                            // The URL form depends on whether a Chromecast session is connected.
                            PlaybackItem playbackItem = new PlaybackItem(Uri.parse(channel.getUrl(chromecastService.isConnected())), channel);
                            currentItem.setValue(playbackItem);
                        }
                    }
                }

                // Records the options in effect, whether original, newly created or null, on the
                // guide.
                current.setStartingCatchupOptions(options);
            }
            // Published even when null, so observers drop a guide from the previous channel.
            currentProgram.setValue(current);
        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG, "error set current program", e);
            currentProgram.setValue(null);
        }
    }

    /**
     * Returns true only when a different item was taken on and loading was queued; equal items, a
     * missing playlist, or a null item (which clears everything) all return false.
     */
    public boolean selectChannel(Context context, final PlaybackItem newItem) {
        synchronized (this) {
            if (this.context == null) {
                // The application context is kept because it outlives the caller.
                this.context = context.getApplicationContext();
                // Registered only once, since the context is set only on this first call.
                TvgUpdates.addListener(new PlaylistUpdateListener());
            }
            if (playlist == null) {
                return false;
            }
            PlaybackItem item = getCurrentChannel();

            if (newItem != item && !isCurrentChannel(newItem)) {
                if (newItem == null) {
                    if (cursorAdapter != null) {
                        cursorAdapter.closeCursor(null);
                    }
                    cursorAdapter = null;
                    if (currentProgram.getValue() != null) {
                        currentProgram.setValue(null);
                    }
                    currentItem.setValue(null);
                    return false;
                }

                // The channel list is reloaded unless the new channel comes from the same playlist view
                boolean loadPlaylist;
                // With no list or no previous item the list is always reloaded; this also ensures
                // item is non-null wherever item.getChannel() is reached below.
                if (cursorAdapter == null || item == null) {
                    loadPlaylist = true;
                } else {
                    Channel c1 = item.getChannel();
                    Channel c2 = newItem.getChannel();
                    String category1 = c1.getCategory();
                    String category2 = c2.getCategory();
                    // Example: the same playlist id, the same favorites flag and equal (or both
                    // null) categories keep the current list and cursor.
                    if (c1.getPlaylistId() == c2.getPlaylistId() && c1.isFavorites() == c2.isFavorites()
                            && (category1 == null ? category2 == null : category1.equals(category2)))
                    {
                        loadPlaylist = false;
                    } else {
                        loadPlaylist = true;
                    }
                }

                final ChannelCurrentProgram p = (ChannelCurrentProgram) currentProgram.getValue();

                boolean programSourceChanged;
                // A new list, a missing guide or a different tvg source means the old guide cannot
                // be reused.
                if (loadPlaylist || p == null || !newItem.getChannel().hasSameTvg(item.getChannel())) {
                    programSourceChanged = true;
                } else {
                    programSourceChanged = false;
                }

                boolean loadProgram;
                if (!programSourceChanged) {
                    Channel c = newItem.getChannel();
                    ChannelCurrentProgram cp = (ChannelCurrentProgram) currentProgram.getValue();

                    if (cp != null) {
                        Context ctx = this.context;
                        long now = System.currentTimeMillis();
                        CatchupOptions options = c.getCatchupOptions();
                        if (options != null) {
                            now = options.getPositionTime();
                        }
                        // The guide is kept only if it still covers the wall clock, or the
                        // catch-up position for an archived item.
                        loadProgram = !cp.isCurrentAt(ctx, now);
                    } else {
                        loadProgram = true;
                    }
                } else {
                    loadProgram = true;
                }
                // Clearing first means observers never see the old channel's guide beside the new
                // item.
                if (programSourceChanged && currentProgram.getValue() != null) {
                    currentProgram.setValue(null);
                }
                // Published before any load starts, so observers see the new channel at once.
                currentItem.setValue(newItem);

                scheduler.shutdown();

                // The list reload is its own task. The guide is either loaded asynchronously or
                // passed on as an already completed result when still current, and both paths end
                // in the same consumer for newItem.
                if (loadPlaylist) {
                    scheduler.runAsync(new TaskRunnable(this, newItem));
                }

                (loadProgram ? scheduler.supplyAsync(new PlayerSupplier(this, newItem)) : scheduler.completed(p))
                        .thenAccept(new PlayerTvgConsumer(this, newItem));
                return true;
            }
            return false;
        }
    }

    // The player's names for selectChannel, isCurrentChannel and getCurrentChannelHolder.
    public boolean setCurrentChannel(Context context, PlaybackItem newItem) {
        return selectChannel(context, newItem);
    }

    public boolean isActive(PlaybackItem item) {
        return isCurrentChannel(item);
    }

    @NonNull
    public ObservableValue getPlaybackItemObservable() {
        return getCurrentChannelHolder();
    }

    public ObservableValue getCurrentProgram()
    {
        return currentProgram;
    }

    /**
     * Reloads the list synchronously on the calling thread, then returns the channel before or
     * after the current one; returns null with no list, no neighbour or no cursor.
     */
    public Channel getAdjacentChannel(boolean next)
    {
        // The list is read again, so what was saved for a channel since it was loaded (such as
        // its decoder) comes with it.
        PlaybackItem current = getCurrentChannel();
        if (current != null)
        {
            loadPlaylist(current);
        }
        ScheduleConfig ca = this.cursorAdapter;
        if (ca == null)
        {
            return null;
        }
        int position;
        if (next)
        {
            position = ca.getNextPosition();
        }
        else
        {
            position = ca.getPreviousPosition();
        }
        Channel result = null;
        // -1 means there is no neighbour in that direction.
        if (position != -1)
        {
            Cursor c = ca.getCursorAt(position);
            if (c != null)
            {
                result = ca.getPlayerItem(c);
            }
        }
        return result;
    }

    @Nullable
    public PlaybackItem getCurrentChannel() {
        return (PlaybackItem) this.currentItem.getValue();
    }

    @NonNull
    public ObservableValue getCurrentChannelHolder() {
        return this.currentItem;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * A null current item matches only null; otherwise PlaybackItem.equals decides.
     */
    public boolean isCurrentChannel(PlaybackItem item) {
        PlaybackItem current = getCurrentChannel();
        if (current == null) {
            return (item == null);
        }
        return current.equals(item);
    }

    /**
     * Builds a list for the item's playlist, category and favorites view, swaps it in, then closes
     * the old cursor; on failure it only logs, and the previous list stays.
     */
    public void loadPlaylist(PlaybackItem item)
    {
        try {
            Channel channel = item.getChannel();
            boolean isViewingFavorites = channel.isFavorites();
            ChannelCategory channelCategory = ChannelCategory.create(channel.getCategory(), isViewingFavorites);
            ScheduleConfig channelsAdapter = new ScheduleConfig(context, false, channelCategory, false);
            // loadInBackground is called directly, so the query runs on this thread.
            channelsAdapter.swapCursor(channelsAdapter.createLoader(channel.getPlaylistId(), channelCategory, null, null).loadInBackground());
            ScheduleConfig previousAdapter = this.cursorAdapter;
            synchronized (this) {
                //atomic
                this.cursorAdapter = channelsAdapter;
            }
            // The old cursor is closed only after the new list is visible to readers.
            if (previousAdapter != null) {
                Cursor c = previousAdapter.swapCursor(null);
                if (c != null) {
                    c.close();
                }
            }
            // Marks the item's channel number so next and previous positions are taken relative to
            // it.
            channelsAdapter.setCurrentNumber(item.getChannel().getNumber());
        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG, "error load playlist", e);
        }
    }

    /**
     * Public entry to loadProgramGuide.
     */
    public ChannelCurrentProgram loadProgram(PlaybackItem item) {
        return loadProgramGuide(item);
    }

    /**
     * Public entry to updateCurrentProgram, with the arguments in the other order.
     */
    public void setCurrentProgram(PlaybackItem item, ChannelCurrentProgram p) {
        updateCurrentProgram(p, item);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Registered once by selectChannel; each guide update queues a fresh guide load for whatever
     * item is current at that moment.
     */
    class PlaylistUpdateListener implements TvgUpdates.Listener
    {
        PlaylistUpdateListener() {
        }

        // The manager this listener belongs to, for the tasks it hands out.
        static PlaybackManager access(PlaylistUpdateListener listener) {
            return listener.manager();
        }

        private PlaybackManager manager() {
            return PlaybackManager.this;
        }

        @Override
        public void onUpdate() {
            PlaybackItem item = getCurrentChannel();
            if (item != null) {
                scheduler.supplyAsync(new BoundSupplier(this, item))
                    .thenAccept(new ProgramConsumer(this, item));
            }
        }
    }
}
