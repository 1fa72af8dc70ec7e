/*
 * Process-wide entry point for scheduling, observing and cancelling TVG imports run by
 * ImportTvgWorker through WorkManager. Each request carries three tags: a common one used to
 * observe all imports, one per URL used for cancelling, and one per playlist. The unique work name
 * joins the playlist id and URL, so a repeat for the same pair is either kept or replaced. The
 * singleton registers a TvgObserver on the URLs content URI when it is first created, and refresh
 * and updateIfActive forward to that observer.
 */
package ru.bellevio.android.iptv.common.loader;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;

public class TvgImportManager {
    /**
     * Holds only the application context, taken in getInstance.
     */
    @SuppressLint("StaticFieldLeak") // uses application context
    private static volatile TvgImportManager instance;
    private TvgObserver observer;
    private final Context context;

    private TvgImportManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on a volatile field. The observer is registered and assigned before
     * instance is published, so no caller sees an instance without it, and registration happens
     * once per process.
     */
    public static TvgImportManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TvgImportManager.class) {
                if (instance == null) {
                    context = context.getApplicationContext();
                    TvgImportManager result = new TvgImportManager(context);

                    result.observer = new TvgObserver(context);
                    context.getContentResolver().registerContentObserver(
                            ProviderUris.getInstance().getUrlsUri(),
                            true,
                            result.observer);

                    instance = result;
                }
            }
        }
        return instance;
    }

    /**
     * Cancels every import tagged with this URL, whatever its playlist. The returned LiveData
     * tracks the state of the cancel operation.
     */
    public LiveData cancelImport(String url) {
        return WorkManager.getInstance(context)
                .cancelAllWorkByTag("importTvg|url:" + url).getState();
    }

    /**
     * Each call creates a new MediatorLiveData. Every update is folded into its previous value, so
     * a completion already reported is not reported again.
     */
    public LiveData observeStates() {
        MediatorLiveData<TvgImportState> result = new MediatorLiveData<>();
        result.addSource(WorkManager.getInstance(context).getWorkInfosByTagLiveData("importTvg"),
                new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(@Nullable List<WorkInfo> workInfos) {

                        result.setValue(
                                TvgImportState.fromWorkInfos(result.getValue(), workInfos));
                    }
                });

        return result;
    }

    /**
     * updateOnly goes into the worker's "force" input. true uses REPLACE, which cancels existing
     * work for the same playlist and URL. false uses KEEP, which leaves such work in place and
     * drops this request. For example, playlist 7 with URL "u" gives the unique name
     * "importTvg|7|u".
     */
    void enqueueImport(long playlistId, String url, boolean updateOnly, TvgLoader.TvgLoadReason reason) {
        String playlistTag = "importTvg|" + playlistId;

        Data data = new Data.Builder()
                .putString("url", url)
                .putBoolean("force", updateOnly)
                .build();

        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(ImportTvgWorker.class)
                // Base tag
                .addTag("importTvg")
                // Tag with URL
                .addTag("importTvg|url:" + url)
                // Tag with the playlist id
                .addTag(playlistTag)
                .setInputData(data)
                .build();

        String workTag = playlistTag + '|' + url;

        WorkManager workManager = WorkManager.getInstance(context);

        workManager.enqueueUniqueWork(workTag,
                updateOnly ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
                worker);

        // The loader for this URL is given this request's id and the reason.
        TvgLoader.getInstance(url).requestLoad(worker.getId(), reason);
    }

    public void refresh() {
        observer.refresh();
    }

    /**
     * Acts only when tvgUrl equals the current playlist URL, and tvgUrl must not be null because
     * equals is called on it.
     */
    public void updateIfActive(long playlistId, String tvgUrl, boolean allowUpdate,
                               TvgLoader.TvgLoadReason reason) {
        if (tvgUrl.equals(RecentPlaylists.getInstance(context).getCurrentPlaylistUrl()))
            observer.update(playlistId, allowUpdate, reason);
    }
}
