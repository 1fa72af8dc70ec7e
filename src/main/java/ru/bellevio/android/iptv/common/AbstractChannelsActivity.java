/*
 * Shows the channels of the current playlist as pages of a ViewPager with tabs. A subclass calls
 * setPlaylist, which either shows a warning or starts a load through requestLoad, a storage
 * permission check and loadChannels on a PlaylistEntry. The entry reports back through
 * onPlaylistLoaded or onPlaylistError, and both restart the loader or push an empty list. LoadTask
 * results go through showChannels into channelsData, a LiveData that the active pager adapter
 * observes. The categoriesAsTabs preference chooses one of two adapters: a list mode with
 * Favorites, All and a category selector page, or a tabs mode with one tab per category. Playlist,
 * flags and adapter state are saved to the instance bundle and read back in onCreateContent and
 * setupPagerAdapter.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.dialog.DeferredDialogManager;
import ru.bellevio.android.iptv.common.dialog.WifiSettingsDialog;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.loader.PlaylistEntry;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.category.CategoryItem;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.updates.ApkInstallDialog;
import ru.bellevio.android.iptv.common.updates.UpdateDownloadListener;
import ru.bellevio.android.iptv.common.updates.UpdateManager;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.AppUtils;
import ru.bellevio.android.iptv.common.util.ExternalStoragePermission;
import ru.bellevio.android.iptv.common.util.PermissionSnackbar;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;
import ru.bellevio.android.iptv.common.util.WifiConnectionChecker;

/**
 * Активность со списком каналов. Список берется из плейлиста.
 */
public abstract class AbstractChannelsActivity extends PagerActivity
        implements ChannelsCallbacks, ActivityHost,
        UpdateDownloadListener, PlaylistEntry.PlaylistLoaderListener,
        CategoriesSelectorFragment.CategoriesHost {

    private static final String TAG = AbstractChannelsActivity.class.getSimpleName();

    // Просто чтобы не показывать изо раза в раз одну и туже ошибку
    private static long lastErrorPlaylistId = -1;

    /**
     * Id of the single loader that restartLoader reuses; each restart replaces the previous
     * LoadTask load.
     */
    private static final int LOADER_ID = 44;

    /**
     * Two helpers differ only in the force flag passed on to loadChannels once permission is
     * granted, so requestLoad picks one by its own force argument.
     */
    private final PermissionSnackbar storagePermission = new StoragePermission(false);
    private final PermissionSnackbar storagePermissionForced = new StoragePermission(true);

    private ChannelsPagerAdapter pagerAdapter;
    /**
     * Replaced together with the adapter in setupPagerAdapter, so its stored selected position
     * never points into a previous adapter.
     */
    private PageChangeListener pageChangeListener = new PageChangeListener();

    protected boolean isPlaylistEmpty;

    /**
     * Latest list delivered by the loader, or an empty list after an error; a null value means no
     * list has been delivered yet, which onSharedPreferenceChanged checks.
     */
    private final MutableLiveData channelsData = new MutableLiveData();

    private final LoadTask loaderCallbacks = new LoadTask();

    /**
     * When true, setPlaylist reloads even if the same playlist is passed again; setPlaylist clears
     * it at the end.
     */
    private boolean tvgSourcesChanged;
    private PlaylistEntry playlistEntry;

    /**
     * Current selected playlist.
     */
    private Playlist playlist;


    private WifiConnectionChecker wifiChecker;

    /**
     * True while setPlaylist shows a message instead of loading the current playlist.
     */
    private boolean loadBlocked;

    /**
     * restartLoader discards any running load for LOADER_ID and starts a fresh one, so repeated
     * calls never stack results.
     */
    private void restartLoader() {
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, loaderCallbacks);
    }

    /**
     * Assumes playlistEntry is non-null; every caller reaches it only after setPlaylist or
     * onCreateContent has created the entry.
     */
    private void loadChannels(boolean force) {
        final PagerProgress progress = getPagerProgress();
        progress.hide();
        setLoading(true);

        // The force flag is stored on the entry as well as choosing forceLoad over startLoading.
        playlistEntry.setForceReload(force);
        if (force)
            playlistEntry.forceLoad();
        else
            playlistEntry.startLoading();
    }

    private void requestLoad(boolean force) {
        // Without a playlist there is no URL to load, so even a forced request does nothing.
        if (playlist == null)
            return;
        // Any explicit request lifts the block that setPlaylist set for warning messages, so later
        // onResume calls may retry.
        loadBlocked = false;
        final PermissionSnackbar permission = (force) ? storagePermissionForced : storagePermission;

        // Reset before each request so a permission helper left over from an earlier attempt
        // starts from a clean state.
        permission.reset();

        ReloadHelper.prepare();

        String playlistUrl = playlist.getUrl();
        // Permission is asked only when the playlist has a URL; with an empty URL loading starts
        // at once. While the request is pending, the progress view shows the loading message with
        // the URL, and StoragePermission.onBeforeGranted later calls loadChannels.
        if (CommonUtils.isNotEmpty(playlistUrl) && !permission.hasPermission()) {
                getPagerProgress().setMessage(String.format(getString(R.string.channels_loading), playlistUrl),
                        false, false);
            permission.requestPermission();
        } else {
            loadChannels(force);
        }
    }

    /**
     * Moves the pager to the stored start category if the current adapter has a page for it; a
     * result of -1 leaves the pager where it is.
     */
    private void restoreLastCategory(ViewPager viewPager) {
        final AppPreferences preferences = AppPreferences.getInstance(this);
        final ChannelCategory lastCategory = preferences.getStartPage();
        final int position = pagerAdapter.getPosition(lastCategory);
        if (position != -1) {
            // When the pager is already on that page, setCurrentItem would not fire
            // onPageSelected, so the listener is seeded directly; otherwise its first switch would
            // not finish the action mode of the page being left.
            if (viewPager.getCurrentItem() != position) {
                viewPager.setCurrentItem(position, false);
            } else {
                pageChangeListener.setPosition(position);
            }
        }
    }

    /**
     * @return true if initial setup or categoriesAsTabs value was changed.
     */
    private boolean setupPagerAdapter(Bundle bundle) {
        final ViewPager viewPager = getViewPager();
        final AppPreferences preferences = AppPreferences.getInstance(this);
        final boolean categoriesAsTabs = preferences.isCategoriesAsTabs();

        // The mode is unchanged when the tabs preference matches the adapter type, e.g. tabs on
        // and a PlaylistPagerAdapter present, so nothing is rebuilt and false is returned.
        if (pagerAdapter != null) {
            if (categoriesAsTabs == pagerAdapter instanceof PlaylistPagerAdapter) {
                return false;
            }
            // The old adapter stops observing and the old listener is detached before the
            // replacements are attached, so a data change never reaches both adapters.
            channelsData.removeObserver(pagerAdapter);
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager.addOnPageChangeListener(pageChangeListener = new PageChangeListener());

        // This flag holds the mode recorded in saved state, or the current
        // preference when there is no saved state. Saved adapter state is handed only to the
        // adapter of that same mode, because the two adapters use different bundle keys ("tabs_*"
        // and "list_*").
        boolean savedCategoriesAsTabs = (bundle != null) ? bundle.getBoolean("categoriesAsTabs") : categoriesAsTabs;

        if (categoriesAsTabs) {
            // TabsHelper runs once after the first update of a fresh tabs adapter; after
            // recreation the restored state already holds the position, so none is passed.
            Runnable onReady = (bundle == null) ? new TabsHelper(this, viewPager) : null;

            pagerAdapter = new PlaylistPagerAdapter(getSupportFragmentManager(), true, onReady, savedCategoriesAsTabs ? bundle : null);
            getTabLayout().setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            pagerAdapter = new ListPagerAdapter(getSupportFragmentManager(), true, !savedCategoriesAsTabs ? bundle : null);
            getTabLayout().setTabMode(TabLayout.MODE_FIXED);
        }
        viewPager.setAdapter(pagerAdapter);

        // In list mode the pages are fixed, so the last category can be restored at once; in tabs
        // mode this waits for the categories to arrive.
        if (!categoriesAsTabs && bundle == null) {
            restoreLastCategory(viewPager);
        }

        // Observing with this activity as lifecycle owner delivers the current list to the new
        // adapter, so a switched mode shows the same data without a reload.
        channelsData.observe(this, pagerAdapter);

        return true;
    }

    @Override
    protected boolean canShowCurrentPage() {
        // The categories page is shown only where the app reports it as supported; any other page
        // may always be shown.
        return !pagerAdapter.getCategory(getViewPager().getCurrentItem()).isCategories()
                || AppUtils.isCategoriesPageSupported(this);
    }

    @Override
    public void refreshData() {
        // The channel loader is restarted before the base class refreshes its own data.
        restartLoader();
        super.refreshData();
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        // On recreation the playlist and flags come from the bundle, a new PlaylistEntry is built,
        // and the loader is restarted so the list is read again without a network load. On a fresh
        // start these stay empty until a subclass calls setPlaylist.
        if (savedInstanceState != null) {
            playlist = savedInstanceState.getParcelable("playlist");
            // Any previous entry is detached from this activity before it is replaced.
            if (playlistEntry != null) {
                playlistEntry.setListener(null);
                playlistEntry = null;
            }
            playlistEntry = new PlaylistEntry(this, this, playlist);
            tvgSourcesChanged = savedInstanceState.getBoolean("tvgSourcesChanged");
            isPlaylistEmpty = savedInstanceState.getBoolean("isPlaylistEmpty");
            restartLoader();
        }
        super.onCreateContent(savedInstanceState);

        wifiChecker = new WifiConnectionChecker(this);

        // Must run after super.onCreateContent, since it uses the ViewPager and TabLayout set up
        // there.
        setupPagerAdapter(savedInstanceState);

        getTabLayout().setupWithViewPager(getViewPager());

        getPagerProgress().setOnClickListener(new ChannelsActivityOnClickListener(this));
        getPagerProgress().setOnRefreshClickListener(new ChannelsActivityRefreshClickListener(this));

        // Paired with UpdateManager.unregister in onDestroy.
        UpdateManager.register(this);
    }

    @Override
    protected void refreshPages() {
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page, e.g. after the
        // view mode changes.
        pagerAdapter.notifyDataSetChanged();
    }

    protected void checkWifiState() {
        // The check is skipped entirely unless the user enabled it in preferences.
        if (!AppPreferences.getInstance(this).isCheckWifiState())
            return;

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        boolean isActive = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();

        // Ethernet counts as Wi-Fi here, so a wired box never gets the dialog.
        boolean isWiFi = isActive && ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ||
                (activeNetwork.getType() ==  ConnectivityManager.TYPE_ETHERNET));

        // The dialog appears only when the active network is neither Wi-Fi nor Ethernet and the
        // separate checker also reports no Wi-Fi connection.
        if (!isWiFi) {
            if (!wifiChecker.isConnectedToWifi()){
                CommonUtils.showDialog(getSupportFragmentManager(),
                        new WifiSettingsDialog());
            }
        }
    }

    private AppPreferences.ChannelsViewMode getViewMode() {
        return AppPreferences.getInstance(this).getChannelsViewMode();
    }

    protected ChannelsRecyclerFragment createFragment(final ChannelCategory category,
                                                      final AppPreferences.ChannelsViewMode viewMode) {
        final ChannelsRecyclerFragment fragment;
        // Вид выбирается по порядковому номеру режима
        switch (viewMode.ordinal()) {
            case 0:
                fragment = new ChannelsListFragment();
                break;
            case 1:
                fragment = new ChannelsTilesFragment();
                break;
            case 2:
                fragment = new ChannelsPosterFragment();
                break;
            default:
                throw new UnsupportedOperationException("Unknown view mode");
        }
        // Each page fragment receives the current playlist id and its category, so it reads the
        // data of that playlist.
        fragment.setChannelsArguments(getPlaylistId(), category, true);
        return fragment;
    }

    @Override
    public LiveData getChannelsData() {
        return channelsData;
    }

    @Override
    public long getPlaylistId() {
        // Read once into a local so the null check and getId use the same object; -1 means no
        // playlist is set.
        Playlist playlist = this.playlist;
        return playlist == null ? -1 : playlist.getId();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // A parental lock change matters only once a list has been delivered; the restarted loader
        // then reads the list again.
        boolean listShown = (channelsData.getValue() != null);
        if (listShown && PreferenceKeys.isParentalLockKey(key)) {
            restartLoader();
        }

        // The adapter is rebuilt only when the appearance change switches between tabs and list
        // mode; setupPagerAdapter returns false otherwise and nothing is redrawn.
        if ("categories_appearance".equals(key) &&
                setupPagerAdapter(null)) {
            //noinspection ConstantConditions
            getViewPager().getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Called when error occurred during channels retrieval.
     *
     * @param message Cause of error.
     */
    @Override
    public void onPlaylistError(String message) {
        // Сброс списков перед отображением сообщения
        channelsData.setValue(Collections.emptyList());
        // The message is shown with both flags true, unlike the empty-playlist message in
        // onPlaylistLoaded, which passes false as the first flag.
        getPagerProgress().setMessage(getErrorMessage(message), true, true);

        UpdateManager.onChannelsLoaded(this);

        isPlaylistEmpty = true;
        // Clearing the adapter with the current id makes a tabs adapter drop its category tabs and
        // a list adapter hide its categories page.
        pagerAdapter.update(this.getPlaylistId(), Collections.emptyList());

        setLoading(false);

        getPagerProgress().show();
    }

    protected void forceReload() {
        requestLoad(true);
        // Cleared after requesting so that an error from this forced load toasts again even if it
        // is the same playlist.
        lastErrorPlaylistId = -1;
    }

    /**
     * Called with the loader's list or, when there are no channels, an empty list.
     */
    protected void showChannels(List channels) {
        channelsData.setValue(channels);
        setLoading(false);

        // An empty playlist keeps the progress view visible; onPlaylistLoaded has already put the
        // empty-playlist message in it. The adapter is then left unchanged, though its observer
        // still sees the new value.
        if (isPlaylistEmpty) {
            getPagerProgress().show();
        } else {
            getPagerProgress().hide();
            if (pagerAdapter != null) {
                pagerAdapter.update(getPlaylistId(), channels);
            }
        }
    }

    /**
     * @param result LoadResult
     */
    @Override
    public void onPlaylistLoaded(PlaylistEntry.LoadResult result) {
        // The empty-playlist message is set in advance; it stays visible only if showChannels
        // later finds isPlaylistEmpty true.
        getPagerProgress().setMessage(getString(R.string.playlist_empty), false, true);
        if (result.hasError()) {
            // The toast appears once per failing playlist: if playlist 5 fails twice in a row only
            // the first failure toasts, and a success sets the field back to -1 so the next
            // failure toasts again.
            if (lastErrorPlaylistId != result.getPlaylistId()) {
                if (!isFinishing())
                    Toast.makeText(this, R.string.playlist_error, Toast.LENGTH_LONG).show();
                lastErrorPlaylistId = result.getPlaylistId();
            }
        } else {
            lastErrorPlaylistId = -1;
        }

        UpdateManager.onChannelsLoaded(this);

        isPlaylistEmpty = result.isEmpty();
        // The loader, not this callback, delivers the list, so both success and error results end
        // in a reload of stored data.
        restartLoader();
    }

    @Override
    protected void onResume() {
        // A still-visible progress view means no list is shown, so a non-forced load is retried on
        // every resume; with no playlist there is nothing to load.
        if (getPagerProgress().isShown() && playlist != null && !loadBlocked) {
            requestLoad(false);
        }

        super.onResume();
    }

    protected String getErrorMessage(String message) {
        return message;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match those read in onCreateContent and setupPagerAdapter; the adapter
        // flag records the mode so a restored bundle reaches only the adapter of that same mode.
        outState.putParcelable("playlist", playlist);
        outState.putBoolean("tvgSourcesChanged", tvgSourcesChanged);
        outState.putBoolean("categoriesAsTabs", pagerAdapter instanceof PlaylistPagerAdapter);
        outState.putBoolean("isPlaylistEmpty", isPlaylistEmpty);

        // Adapter state is written after the activity flags so each adapter can add its own
        // prefixed keys.
        pagerAdapter.saveState(outState);
    }

    protected Playlist getPlaylist() {
        return playlist;
    }

    public void onRefreshClick(View v) {
        requestLoad(false);
    }

    public void onPagerReady(ViewPager viewPager) {
        restoreLastCategory(viewPager);
    }

    protected final void setPlaylist(Playlist playlist) {
        // The same playlist again is a no-op unless TV guide sources changed; equality comes from
        // Playlist.equals.
        if (playlist != null && playlist.equals(this.playlist) && !tvgSourcesChanged)
            return;

        // Only a switch from one playlist to a different one moves the pager to the stored
        // category; the first assignment from null does not.
        if (this.playlist != null &&
                playlist != null && !playlist.equals(this.playlist)) {
            /* При первой загрузке плейлист == null */
            restoreLastCategory(getViewPager());
        }

        PlaybackManager.getInstance().setPlaylist(playlist);
        this.playlist = playlist;

        // The old entry is detached from this activity and dropped before a new one is built for
        // the new playlist, even a null one.
        if (this.playlistEntry != null) {
            playlistEntry.setListener(null);
            playlistEntry = null;
        }
        playlistEntry = new PlaylistEntry(this, this, playlist);

        String warningMessage = null;

        // A null playlist or a null URL gives the empty-playlist message, and a URL containing the
        // listed host gives its warning; in both cases no load starts.
        if (playlist != null && playlist.getUrl() != null) {
            if (containsIgnoreCase(playlist.getUrl(),
                    "api.skysignal.tv"))
                warningMessage = getResources().getString(R.string.skysignal_warning);
        } else {
            warningMessage = getResources().getString(R.string.playlist_empty);
        }

        // A warning message blocks loading, so onResume does not retry a load the message
        // replaced.
        loadBlocked = (warningMessage != null);
        if (warningMessage != null) {
            setLoading(false);
            getPagerProgress().setMessage(warningMessage, false, true);
            getPagerProgress().show();
            invalidateOptionsMenu();
        } else {
            requestLoad(false);
        }
        // Cleared on every path after the first check, so a later identical call is a no-op again.
        tvgSourcesChanged = false;
    }

    private static boolean containsIgnoreCase(String str, String search) {
        // Tries every start index from the last possible one down to 0. For "abc" and "BC" the
        // scan starts at 1 and matches there; a search longer than str gives a negative start, the
        // loop never runs and the result is false.
        for (int i = str.length() - search.length(); i >= 0; i--) {
            if (str.regionMatches(true, i, search, 0, search.length()))
                return true;
        }
        return false;
    }

    protected void openSettings() {
        // The settings screen class is supplied by the application, so each app built on this code
        // chooses its own.
        IptvApplication app =
                (IptvApplication) getApplication();
        Class<?> settingsActivityClass =
                app.getSettingsActivityClass();

        startActivity(new Intent(this, settingsActivityClass));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both helpers receive every result, each with its own force flag.
        storagePermission.onRequestCodeCheck(requestCode);
        storagePermissionForced.onRequestCodeCheck(requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the options menu is disabled, true is returned without calling the base class, so
        // nothing is inflated.
        return !isOptionsMenuEnabled() || super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        UpdateManager.unregister(this);
        // Stops observing before the base class tears down the activity.
        channelsData.removeObserver(pagerAdapter);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // As in onActivityResult, each permission helper receives every result.
        storagePermission.onRequestPermissionsResult(requestCode, grantResults);
        storagePermissionForced.onRequestPermissionsResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Обработчик загрузки списка
     */
    private class LoadTask extends LoaderCallbacksBase {
        LoadTask() {
            // The false flag passed to LoaderCallbacksBase is not explained by the code shown
            // here.
            super(false);
        }

        @Override
        protected long getGroupId() {
            // The loader groups data by the current playlist id, read each time, so a restart
            // after setPlaylist queries the new playlist.
            return AbstractChannelsActivity.this.getPlaylistId();
        }

        @Override
        protected Context getActivityContext() {
            return AbstractChannelsActivity.this;
        }

        @Override
        protected void onChannelsLoaded(List channels) {
            showChannels(channels);
        }

        @Override
        protected void onNoChannels() {
            // No channels is shown as an empty list, which keeps any empty-playlist message
            // visible when isPlaylistEmpty is set.
            showChannels(Collections.emptyList());
        }
    }

    /**
     * {@link FragmentStatePagerAdapter}, displays pages with categories.
     * <p/>
     * Includes methods to find a position and category that correspond to each other taking in
     * account that there could be two special tabs with "Favorites" and "All" categories.
     */
    private static abstract class ChannelsPagerAdapter extends FragmentStatePagerAdapter implements Observer {

        /**
         * Live page fragments keyed by pager position; filled in instantiateItem and emptied in
         * destroyItem, so PageChangeListener can reach the page being left.
         */
        private final SparseArray fragments = new SparseArray<Fragment>();

        protected ChannelsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * @param category {@link ChannelCategory}, доступная к отображению.
         *
         * @return Порядковый номер страницы с указанной категорией в текущей модели или -1,
         * если такой категории нет.
         */
        abstract int getPosition(ChannelCategory category);
        /**
         * Returns null for a position whose page is not currently instantiated.
         */
        Fragment getFragment(int position) {return (Fragment)fragments.get(position);}

        /**
         * @param position Порядковый номер страницы с категорией.
         *
         * @return {@link ChannelCategory}.
         */

        abstract ChannelCategory getCategory(int position);

        /**
         * Сохраняет изменения для последующего восстановления.
         */
        public abstract void saveState(@NonNull Bundle bundle);

        /**
         * Обновляет модель. Используется для изменения количества и названий категорий.
         *
         * @param channels Список категорий.
         */
        public abstract void update(long playlistId, List channels);

        /**
         * The fragment is removed from the map before the base class destroys it, so the map never
         * holds a destroyed fragment.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
             /* Удаляем фрагмент из SparseArray */
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void finishUpdate(@NonNull final ViewGroup container) {
            // An exception from the base class is logged and swallowed, so the pager keeps running
            // after a failed update.
            try {
                super.finishUpdate(container);
            } catch (NullPointerException e) {
                /* super.finishUpdate(container) может бросить NullPointerException, только логируем */
                AppLogger.getInstance().logError(TAG,
                        "Caught NullPointerException in FragmentPagerAdapter.finishUpdate(...)", e);
            }
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged recreate all pages, so fragments
            // built for an old category list or view mode never survive a change.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            fragments.put(position, (Fragment)fragment);
            return fragment;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container,
                                   int position, @NonNull Object object) {
            // Pending fragment work is finished first, through the guarded finishUpdate above,
            // before the primary page is set.
            finishUpdate(container);
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Отображение списка, содержащего заданный набор категорий и два набора с избранными
     * и всеми каналами.
     */
    private class ListPagerAdapter extends ChannelsPagerAdapter {
        /**
         * Number of fixed pages before the categories page: 2 with Favorites and All, 1 with
         * Favorites only. This activity always passes true, so it is 2.
         */
        private final int tabCount;
        private boolean showCategories = true;
        private long playlistId = -1;

        ListPagerAdapter(final FragmentManager mgr, boolean isFavoritesShown, Bundle savedState) {
            super(mgr);
            // With favorites shown, positions are 0 Favorites, 1 All and 2 the categories page;
            // getCount is 3 with categories and 2 without.
            tabCount = isFavoritesShown ? 2 : 1;
            if (savedState != null) {
                showCategories = savedState.getBoolean("list_show_categories");
                playlistId = savedState.getLong("list_playlist_id");
            }
        }

        @Override
        ChannelCategory getCategory(int position) {
            // Positions below tabCount are Favorites and All; any other position is the categories
            // page.
            if (position < tabCount) {
                if (position == 0)
                    return ChannelCategory.favorites();
                else if (position == 1)
                    return ChannelCategory.all();
            }
            return ChannelCategory.categories();
        }

        @Override
        int getPosition(ChannelCategory category) {
            if (category.isFavorites())
                return 0;
            if (category.isAll()) {
                // All has its own page only when there are two fixed pages.
                return (tabCount == 2) ? 1 : -1;
            }

            // Every category other than Favorites and All maps to the single categories page,
            // which exists only while showCategories is true.
            return (showCategories) ? tabCount : -1;
        }

        @Override
        public void saveState(@NonNull Bundle bundle) {
            bundle.putBoolean("list_show_categories", showCategories);
            bundle.putLong("list_playlist_id", playlistId);
        }

        @Override
        public void update(long playlistId, final List channels) {

            boolean anyAvailableCategory;
            // A null list is ignored and leaves the model unchanged.
            if (channels != null) {
                anyAvailableCategory = !channels.isEmpty();
            } else
                return;

            // Pages are rebuilt only when categories appear or disappear or the playlist id
            // changes, e.g. an empty list after an error hides the categories page.
            if (!(anyAvailableCategory == showCategories) || this.playlistId != playlistId) {
                showCategories = anyAvailableCategory;
                this.playlistId = playlistId;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return tabCount + (showCategories ? 1 : 0);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position < tabCount) {
                //если первая страница-избранное, если вторая-все каналы
                if (position == 0)
                    return createFragment(ChannelCategory.favorites(), getViewMode());
                else if (position == 1)
                    return createFragment(ChannelCategory.all(), getViewMode());
            }

            // The categories page is a selector rather than a channels list.
            return new CategoriesSelectorFragment();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            if (position < tabCount) {
                if (position == 0)
                    return getString(R.string.favorites);
                else if (position == 1)
                    return getString(R.string.all);
            }
            return getString(R.string.categories);
        }

        @Override
        public void onChanged(Object data) {
            // The observer passes the adapter's own stored playlist id, so LiveData changes alone
            // rebuild only on content change; showChannels and onPlaylistError pass the new id.
            update(playlistId, (List)data);

        }

    }

    /**
     * Представление, состоящее из вкладок с наборами избранных, всех категори и т.д
     */
    private class PlaylistPagerAdapter extends ChannelsPagerAdapter {
        /**
         * Category names in tab order, placed after the fixed pages.
         */
        private String[] categories = new String[0];
        /**
         * Index of the first category tab: 2 when Favorites and All are shown, 1 when only
         * Favorites is.
         */
        private int startPosition = 2;
        private long playlistId;
        private final boolean showAll;

        /**
         * Run once after the first update, then cleared.
         */
        private Runnable onLoaded;

        PlaylistPagerAdapter(final FragmentManager mgr, boolean isFavoritesShown, Runnable onLoaded, Bundle savedState) {
            super(mgr);
            showAll = isFavoritesShown;
            this.onLoaded = onLoaded;

            if (savedState != null) {
                playlistId = savedState.getLong("tabs_playlist_id");
                // A missing array is restored as empty, so getCount and getPosition never meet
                // null.
                categories = savedState.getStringArray("tabs_categories");
                if (categories == null)
                    categories = new String[0];

                startPosition = savedState.getInt("tabs_start_position");
            }
        }

        @Override
        ChannelCategory getCategory(int position) {
            if (position < startPosition) {
                if (position == 0)
                    return ChannelCategory.favorites();
                else if (position == 1)
                    return ChannelCategory.all();
            }

            // Category tab positions are offset by startPosition: with 3 categories and
            // startPosition 2, position 3 is categories[1].
            return ChannelCategory.category(categories[position - startPosition]);
        }

        @Override
        int getPosition(ChannelCategory category) {
            if (category.isFavorites())
                return 0;
            // All sits at position 1 only when startPosition is 2; otherwise there is no All tab.
            int noCategoriesPosition = (startPosition == 2) ? 1 : -1;

            if (category.isCategories()) {
                // The categories page request maps to the first category tab, or to All when the
                // playlist has none; with startPosition 2 and no categories it returns 1.
                return (categories.length > 0) ? startPosition : noCategoriesPosition;
            } else if (category.isAll())
                return noCategoriesPosition;
            else {
                // A named category is found by exact name match; an unknown name gives -1.
                for (int i = 0; i < categories.length; i++) {
                    if (categories[i].equals(category.getName()))
                        return startPosition + i;
                }
            }
            return -1;
        }

        @Override
        public void saveState(@NonNull Bundle bundle) {
            bundle.putLong("tabs_playlist_id", playlistId);
            bundle.putStringArray("tabs_categories", categories);
            bundle.putInt("tabs_start_position", startPosition);
        }

        @Override
        public void update(long playlistId, final List items) {

            String[] categories;
            if (items != null) {
                // Every item must be a CategoryItem, otherwise the cast fails; only the category
                // name is kept.
                categories = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    categories[i] = ((CategoryItem) items.get(i)).getCategory()
                            .getName();
                }
            } else
                categories = new String[0];

            //если были изменения
            if (!Arrays.equals(categories, this.categories) ||
                    this.playlistId != playlistId) {
                this.playlistId = playlistId;
                this.categories = categories;
                // With no categories All is always kept; showAll is true here, so startPosition
                // stays 2 and a list of 4 gives 6 tabs.
                this.startPosition = (categories.length == 0) || showAll ? 2 : 1;

                notifyDataSetChanged();
            }

            // The ready callback runs after the first update whether or not anything changed, so
            // it sees the tabs in place.
            if (onLoaded != null) {
                onLoaded.run();
                onLoaded = null;
            }
        }

        @Override
        public int getCount() {
            return startPosition + categories.length;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return createFragment(getCategory(position), getViewMode());
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (position < startPosition) {
                if (position == 0)
                    return getString(R.string.favorites);
                else if (position == 1)
                    return getString(R.string.all);
            }
            // Category tabs are titled with their category names, not resource strings.
            return categories[position - startPosition];
        }

        @Override
        public void onChanged(Object data) {
            // The observer passes the stored playlist id, so only a changed category list rebuilds
            // the tabs.
            update(playlistId, (List)data);
        }
    }

    @Override
    public void onApkDownloaded(File file) {
        final DeferredDialogManager dialogManager = getDialogManager();
        final ApkInstallDialog dialog = new ApkInstallDialog();
        final Bundle args = new Bundle();
        // The dialog reads the APK location from its arguments by absolute path.
        args.putString("apk_file", file.getAbsolutePath());
        dialog.setArguments(args);

        // Shown through the deferred dialog manager rather than directly.
        dialogManager.show(dialog);
    }

    private class StoragePermission extends ExternalStoragePermission {
        private final boolean forceReload;

        StoragePermission(boolean force) {
            super(AbstractChannelsActivity.this, PermissionGroup.ReadFiles);
            this.forceReload = force;
        }

        @Override
        protected void onBeforeGranted() {
            super.onBeforeGranted();
            // Loading starts when permission is granted, with the force flag this helper was
            // created with.
            loadChannels(this.forceReload);
        }

        @Override
        protected void onRequested() {
            super.onRequested();
            // The progress view, which requestLoad filled with the loading message, becomes
            // visible while the request is pending.
            getPagerProgress().show();
        }

        @Override
        protected Snackbar createSnackbar(boolean allowAction) {
            // The snackbar text depends on whether an action is allowed on it; it stays until
            // dismissed.
            int message = (allowAction) ? R.string.no_permission : R.string.no_permission_action;
            return Snackbar.make(getViewPager(), message, Snackbar.LENGTH_INDEFINITE);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * -1 means no page has been recorded yet, so the first selection neither ends an action
         * mode nor stores a category.
         */
        private int selectedPosition = -1;

        public void setPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int newPosition) {
            if (selectedPosition != -1) {
                // The page being left ends its action mode so the selection does not carry over to
                // another page.
                Fragment previousFragment = pagerAdapter.getFragment(selectedPosition);
                if (previousFragment instanceof ChannelsRecyclerFragment)
                    ((ChannelsRecyclerFragment) previousFragment).finishActionMode();

                // The newly selected category is stored only for real switches, not for the first
                // selection after the adapter is set.
                AppPreferences.getInstance(AbstractChannelsActivity.this)
                        .setLastCategory(pagerAdapter.getCategory(newPosition));
            }
            selectedPosition = newPosition;
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }
}
