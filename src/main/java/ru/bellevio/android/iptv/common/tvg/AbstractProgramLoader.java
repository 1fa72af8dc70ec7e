/*
 * Loads a channel's program schedule for a fragment in two chained loader stages. A ChannelLoader
 * first resolves the ChannelEntry; onLoadFinished then restarts a cursor loader whose
 * ProgramsLoaderCallbacks pass the program cursor to the subclass through onProgramsLoaded. The
 * load state and a reload-pending flag are shared by the outer callbacks and
 * ProgramChangeObserver. That observer listens both to TvgUpdates notifications and to import
 * states from TvgImportManager. When a stage ends with no data after an update or a finished
 * import, the subclass is asked to reload through onNeedReload.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ru.bellevio.android.iptv.common.loader.TvgImportManager;
import ru.bellevio.android.iptv.common.loader.TvgImportState;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;
import ru.bellevio.android.tvg.provider.contract.ProgramsContract;
import tvg.lib.data.store.ProgramCursors;
import tvg.lib.data.store.TvgRepository;
import tvg.lib.data.store.TvgSettings;
import tvg.lib.data.store.TvgUpdates;
import tvg.lib.model.channel.ChannelItem;

public abstract class AbstractProgramLoader implements LoaderManager.LoaderCallbacks<ChannelEntry> {

    /**
     * Second stage: queries the programs of the channel held in loadedData and reports the outcome
     * through the shared loadState.
     */
    private class ProgramsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int loaderProgram, Bundle bundle) {
            // The outer onLoadFinished restarts this stage only after storing a non-null entry in
            // loadedData, so getChannel is called on a real entry.
            return new ChannelProgramsLoader(context, loadedData.getChannel());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // A null or empty cursor counts as no data. Only a non-empty result stops update
            // listening, so a later update can still trigger a reload while the schedule is empty.
            if (data != null && data.getCount() != 0) {
                loadState = LoadState.LOADED;
                TvgUpdates.unregister(changeObserver);
                AbstractProgramLoader.this.onProgramsLoaded(loadedData, data);
            } else {
                loadState = LoadState.NO_DATA;
                // If an update or a finished import came in earlier, the subclass reloads now
                // instead of showing an empty schedule.
                reloadIfPending(AbstractProgramLoader.this);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // On reset the observer stops listening and the subclass must drop any cursor it kept
            // from onProgramsLoaded.
            loadState = LoadState.NO_DATA;
            TvgUpdates.unregister(changeObserver);
            onDataReset();
        }
    }

    private static class ChannelProgramsLoader extends CursorLoader {

        private final ChannelItem channel;

        ChannelProgramsLoader(Context context, ChannelItem channel) {
            // The selection argument is left unset here and filled in loadInBackground, because
            // the database channel id is only known after a repository lookup on the background
            // thread.
            super(context, ProgramsContract.getContentUri(), null, "channel_id=?", null, "start_time");
            this.channel = channel;
        }

        @Override
        public Cursor loadInBackground() {
            TvgRepository repository = TvgRepository.getInstance(getContext());
            Long id = repository.getChannelId(channel);

            Cursor cursor;
            // A channel the repository can't map yields an empty cursor with the program columns,
            // so the query never runs with a missing selection argument.
            if (id == null) {
                cursor = new EmptyProgramCursor();
            } else {
                setSelectionArgs(new String[] {id.toString()});
                cursor = super.loadInBackground();
            }

            // Both the queried and the empty cursor are wrapped with the channel and the guide
            // settings before delivery.
            return ProgramCursors.wrap(cursor, channel, TvgSettings.getInstance(getContext()));
        }
    }

    private class ProgramChangeObserver implements TvgUpdates.Listener, Observer<TvgImportState> {

        @Override
        public void onChanged(TvgImportState tvgImportState) {
            // The observer unregisters after the first import state it receives. reloadPending
            // becomes true only when that state reports no unfinished import.
            liveData.removeObserver(this);
            reloadPending = !tvgImportState.hasUnfinished();
            if (reloadPending) {
                // A finished import makes further update notifications unnecessary, so listening
                // stops before a possible reload.
                AbstractProgramLoader.unregisterUpdates(AbstractProgramLoader.this);
                reloadIfPending(AbstractProgramLoader.this);

            }
        }

        @Override
        public void onUpdate() {
            AbstractProgramLoader.unregisterUpdates(AbstractProgramLoader.this);
            reloadPending = true;
            // This is true while the channel stage is still running or found nothing. Only then is
            // the channel stage restarted; onCreateLoader re-registers the observer and clears
            // reloadPending again.
            boolean dataLoaded = loadState == LoadState.NOT_FINISHED || loadState == LoadState.NO_DATA;

            // Restarting needs an attached fragment; when it is detached, only reloadPending stays
            // set.
            if (dataLoaded && fragment.getContext() != null) {
                LoaderManager.getInstance(fragment).restartLoader(refreshLoaderId, null, AbstractProgramLoader.this);
            }
        }
    }

    private final Context context;

    /**
     * NOT_FINISHED while the channel stage runs, NO_DATA after an empty result or a reset, LOADED
     * once a non-empty program cursor is delivered.
     */
    enum LoadState { INITIALIZED, NOT_FINISHED, NO_DATA, LOADED }

    /**
     * Id of the program cursor stage, passed in as programsLoaderId.
     */
    private final int loaderId;
    /**
     * Id of the channel stage, passed in as channelLoaderId and used when an update restarts it.
     */
    private final int refreshLoaderId;
    private final ProgramsLoaderCallbacks cursorCallbacks = new ProgramsLoaderCallbacks();
    private final long playlistId;
    private final long channelId;
    private final ScheduleConfig source;
    private final Fragment fragment;
    private final ProgramChangeObserver changeObserver = new ProgramChangeObserver();
    private final LiveData<TvgImportState> liveData;

    private LoadState loadState;
    private ChannelEntry loadedData;
    /**
     * Set by an update or a finished import, cleared at the start of each channel load;
     * reloadIfPending acts on it only in NO_DATA.
     */
    private boolean reloadPending;

    protected AbstractProgramLoader(Fragment fragment,
                                    long playlistId, long channelId, ScheduleConfig source,
                                    int programsLoaderId, int channelLoaderId) {
        this.fragment = fragment;
        this.context = fragment.requireContext();
        this.playlistId = playlistId;
        this.channelId = channelId;
        this.source = source;
        this.loaderId = programsLoaderId;
        this.refreshLoaderId = channelLoaderId;
        // getViewLifecycleOwner throws if the fragment has no view yet, so the constructor must
        // run after the fragment's view is created.
        liveData = TvgImportManager.getInstance(context).observeStates();
        liveData.observe(fragment.getViewLifecycleOwner(), changeObserver);
    }

    static void unregisterUpdates(AbstractProgramLoader loader) {
        TvgUpdates.unregister(loader.changeObserver);
    }

    static void reloadIfPending(AbstractProgramLoader loader) {
        if (loader.loadState == LoadState.NO_DATA && loader.reloadPending) {
            loader.onNeedReload();
        }
    }

    protected abstract void onNeedReload();

    protected abstract void onProgramsLoaded(ChannelEntry channel, Cursor cursor);

    protected abstract void onDataReset();

    @NonNull
    @Override
    public final Loader<ChannelEntry> onCreateLoader(int id, Bundle args) {
        // Each new channel load clears reloadPending and registers for updates before loading
        // starts, so an update that arrives during the load is still seen.
        loadState = LoadState.INITIALIZED;
        reloadPending = false;
        TvgUpdates.register(changeObserver);
        loadState = LoadState.NOT_FINISHED;
        return new ChannelLoader(context, playlistId, channelId, source);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ChannelEntry> loader, ChannelEntry data) {

        loadedData = data;

        // With no channel entry there is no program stage to run. The subclass reloads at once
        // only if an update already arrived.
        if (data == null || fragment.getContext() == null) {
            // No channel, or the fragment is already detached.
            loadState = LoadState.NO_DATA;
            if (reloadPending) {
                onNeedReload();
            }
            return;
        }

        // restartLoader drops any cursor loaded for an earlier entry and queries again for the
        // channel just stored in loadedData.
        LoaderManager.getInstance(fragment).restartLoader(loaderId, null, cursorCallbacks);
    }

    @Override
    public final void onLoaderReset(@NonNull Loader<ChannelEntry> loader) {
        // Mirrors the program stage reset: stop listening and let the subclass release its data.
        loadState = LoadState.NO_DATA;
        TvgUpdates.unregister(changeObserver);
        onDataReset();
    }
}
