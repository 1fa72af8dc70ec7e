/*
 * Channel screen with a navigation drawer whose header shows the current playlist and expands to
 * list recent ones. A CursorLoader fetches the five most recently accessed playlists; row 0
 * becomes the current playlist, title and header. Rows 1 to 4 become drawer items whose ids equal
 * their rows, followed by a playlist settings item whose id equals the row count. Drawer
 * selections map back through those ids; the drawer also holds refresh, about and a parental
 * control switch. Back closes the drawer first and can ask for a second press before leaving.
 */
package ru.bellevio.android.iptv.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.navigation.NavigationView;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.dialog.AboutFragment;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.parent.ParentalControlGlobalToggleManager;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.parent.ToggleManagerProvider;
import ru.bellevio.android.iptv.common.preference.AccessControlPinDialog;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.ThemeUtils;
import ru.bellevio.android.iptv.common.util.AppUtils;
import android.text.TextUtils;

/**
 * Channels activity with a navigation drawer listing the recent playlists.
 */
public abstract class NavigationChannelsActivity extends AbstractChannelsActivity
        implements ToggleManagerProvider {

    /**
     * Navigation drawer for channel grid
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private View headerView;
    private View headerBackground;
    private TextView titleView;
    private TextView subtitleView;

    private PlaylistCursorAdapter playlistAdapter;
    /**
     * Remembered so each menu rebuild in updatePlaylistMenu keeps the last expanded or collapsed
     * state; starts collapsed.
     */
    private boolean headerExpanded = false;

    private SwitchParentalToggle parentalToggle;

    private final PlaylistLoaderCallbacks loaderCallbacks = new PlaylistLoaderCallbacks();

    /**
     * Callbacks for loader id 0, started in setupViews; every delivered cursor rebuilds the
     * header, the drawer items and the current playlist.
     */
    private class PlaylistLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * The row limit rides in the sort order string, and sorting by access time descending puts
         * the current playlist in row 0.
         */
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
                /*
                 * Load 5 last playlists.
                 */
            return new CursorLoader(NavigationChannelsActivity.this,
                    ProviderUris.getInstance().getPlaylistsUri(),
                    null,
                    null,
                    null,
                    "playlist_access_time DESC LIMIT 5");

        }

        @Override
        public void onLoadFinished(@NonNull final Loader<Cursor> cursorLoader, final Cursor cursor) {
            // Swapped first because swapCursor also refreshes the column indexes that
            // getPlaylistTitle and buildPlaylist read.
            playlistAdapter.swapCursor(cursor);

            // Show the current playlist name as title, or the activity title if there is none
            String title = playlistAdapter.getCount() > 0
                    ? PlaylistCursorAdapter.getPlaylistTitle(playlistAdapter, 0)
                    : null;
            getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? getTitle() : title);

            updatePlaylistMenu(NavigationChannelsActivity.this, playlistAdapter);
            // With no rows the current playlist is cleared.
            if (playlistAdapter.getCount() > 0) {
                setPlaylist(playlistAdapter.buildPlaylist(0, Playlist.newBuilder()));
            }
            else
                setPlaylist(null);
        }

        @Override
        public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
            playlistAdapter.swapCursor(null);
        }
    }

    /**
     * Fills the header from row 0 and rebuilds the recent-playlists menu group; titleView,
     * subtitleView and navigationView must already be set by setupViews.
     */
    private static void updatePlaylistMenu(
            @NonNull final NavigationChannelsActivity activity,
            @NonNull final PlaylistCursorAdapter playlistAdapter) {
        String playlistUrl;
        String playlistTitle;

        String title;

        if (playlistAdapter.getCount() > 0) {
            playlistUrl = playlistAdapter.getPlaylistUrl(0);

            // The URL subtitle is hidden when the user chose to hide playlist URLs or when it is a
            // content: URI.
            if (!AppPreferences.getInstance(activity).isHidePlaylistUrl() && !URLUtil.isContentUrl(playlistUrl)) {
                activity.subtitleView.setText(playlistUrl);
                activity.subtitleView.setVisibility(View.VISIBLE);
            }
            else {
                activity.subtitleView.setVisibility(View.GONE);
                activity.subtitleView.setText("");
            }
            playlistTitle = PlaylistCursorAdapter.getPlaylistTitle(playlistAdapter, 0);
            activity.titleView.setText(playlistTitle);
        }
        else {
            playlistTitle = "";
            activity.titleView.setText(playlistTitle);

            playlistUrl = "";
            activity.subtitleView.setText(playlistUrl);
        }

        /*
         * Update navigation drawer menu.
         */
        final Menu menu = activity.navigationView.getMenu();
        // Removing the whole group first keeps repeated loads from adding duplicate items.
        menu.removeGroup(R.id.last_playlists);

        // Show the recent playlists except the current one, then the playlist settings item
        int showCount = Math.min(playlistAdapter.getCount(), 5);
        for (int i = 1; i < showCount; i++) {
            title = PlaylistCursorAdapter.getPlaylistTitle(playlistAdapter, i);

            int icon = AppUtils.isLocalUrl(playlistAdapter.getPlaylistUrl(i))
                    ? R.drawable.ic_playlist_default
                    : R.drawable.ic_playlist_url;

            menu.add(R.id.last_playlists, i, 0, title)
                    .setIcon(icon);
        }

        // Its id equals the adapter count, since the query returns at most 5 rows;
        // NavigationItemListener relies on that to recognise it.
        menu.add(R.id.last_playlists, showCount, 0, R.string.playlist_settings)
                .setIcon(R.drawable.ic_settings);

        // Apply expanded, collapsed state.
        activity.setHeaderExpanded(activity.headerExpanded);
    }

    void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void setHeaderExpanded(boolean expanded) {
        // Show/hide footer menu items, vary background image
        navigationView.getMenu().setGroupVisible(R.id.last_playlists, expanded);
        // Expanded shows the collapse icon, collapsed the expand icon.
        headerBackground.setBackgroundResource(expanded
                ? R.drawable.ic_collapse
                : R.drawable.ic_expand);
        headerExpanded = expanded;
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);

        drawerLayout = findViewById(R.id.drawer_layout);

        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, getToolbar(),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // Draws the toolbar toggle icon to match the drawer's current open or closed state.
        drawerToggle.syncState();

        /*
        Initialize navigation drawer views.
         */
        navigationView = findViewById(R.id.navigation_view);
        // navigationListener is a field set when the activity is constructed, so it exists by now.
        navigationView.setNavigationItemSelectedListener(navigationListener);

        final View headerLayout = navigationView.getHeaderView(0);

        headerView = headerLayout.findViewById(R.id.header);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setHeaderExpanded(!headerExpanded);

                // Keep the focus on the header on non-touch devices.
                if (!headerView.isInTouchMode()) {
                    // Posted so the focus request runs after the current click has been handled.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            headerView.requestFocus();
                        }
                    });
                }
            }
        });

        headerBackground = headerView.findViewById(R.id.listHeader);

        titleView = headerLayout.findViewById(R.id.title);
        subtitleView = headerLayout.findViewById(R.id.subtitle);

        /*
        Initialize the loader to load the list of recent playlists.
        */
        playlistAdapter = new PlaylistCursorAdapter(getSupportActionBar().getThemedContext());
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);

        // Parental control switch
        SwitchCompat switchCompat = navigationView.getMenu()
                .findItem(R.id.nav_parrental).getActionView().findViewById(R.id.switchId);

        // The switch lives in the action view of the nav_parrental item.
        parentalToggle = new SwitchParentalToggle(switchCompat);
    }

    @Override
    @SuppressLint("ShowToast")
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // Double-press to exit applies only when "Press Back twice to exit" is on.
        // Otherwise back exits at once.
        if (AppPreferences.getInstance(this).isPressBackTwiceToExit()) {
            // Ask to press back again before exiting
            if (exitToast == null)
                exitToast = Toast.makeText(this, R.string.exit_confirm_toast, Toast.LENGTH_SHORT);

            long now = System.currentTimeMillis();
            // lastBackPressTime starts at 0, so the first press always shows the toast. Example: a
            // press at 0 ms then one at 1500 ms exits; a second press at 2500 ms only shows the
            // toast again.
            if (lastBackPressTime + 2000 < now) {
                lastBackPressTime = now;
                exitToast.show();
                return;
            }
            exitToast.cancel();
        }

        super.onBackPressed();
    }

    /**
     * Binds the drawer's SwitchCompat to ParentalControlGlobalToggleManager: applyState(false)
     * detaches the change listener, so setChecked calls made while detached do not reach
     * requestToggle.
     */
    private class SwitchParentalToggle extends ParentalControlGlobalToggleManager
            implements CompoundButton.OnCheckedChangeListener {

        private final SwitchCompat switchCompat;

        public SwitchParentalToggle(SwitchCompat switchCompat) {
            super(NavigationChannelsActivity.this, NavigationChannelsActivity.this, null);

            this.switchCompat = switchCompat;

            // Attaches the listener before syncWithPreferences runs.
            applyState(true);
            syncWithPreferences();
        }

        @Override
        protected Boolean readState() {
            return switchCompat.isChecked();
        }

        @Override
        protected void applyState(boolean enabled) {
            switchCompat.setOnCheckedChangeListener(enabled ? this : null);
        }

        @Override
        protected void setState(boolean state) {
            switchCompat.setChecked(state);
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // Each user flip is passed to requestToggle with the new checked value.
            requestToggle(isChecked);
        }
    }

    @Override
    protected void onDestroy() {
        parentalToggle.unregisterListener();
        // swapCursor rather than changeCursor, so the cursor is not closed here; the loader owns
        // it.
        playlistAdapter.swapCursor(null);
        super.onDestroy();
    }

    @Override
    public ParentalControlGlobalToggleManager getToggleManager() {
        return parentalToggle;
    }

    private final NavigationChannelsActivity.NavigationItemListener navigationListener = new NavigationItemListener();

    private class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(@NonNull final MenuItem menuItem) {
            final int itemId = menuItem.getItemId();
            // Ids below the row count are recent playlist rows; the one equal to the count is the
            // settings item from updatePlaylistMenu.
            if (itemId < playlistAdapter.getCount()) {
                final Playlist playlist = playlistAdapter.buildPlaylist(itemId, Playlist.newBuilder());

                /*
                 * Change to this playlist and reload channels.
                 */
                RecentPlaylists.getInstance(NavigationChannelsActivity.this).addRecentPlaylist(playlist, -1);
                setPlaylist(playlist);

            } else if (itemId == playlistAdapter.getCount()) {
                // When locked, a PIN dialog opens playlist settings only once the PIN is verified.
                if (AppPreferences.getInstance(NavigationChannelsActivity.this).isPlaylistSettingsLocked())
                    AccessControlPinDialog.createDialog(new PlaylistSettingsPinCodeListener(), NavigationChannelsActivity.this, false).show();
                else
                    openPlaylistSettings();
            }
            else if (itemId == R.id.nav_refresh) {
                reloadChannels();

            } else if (itemId == R.id.nav_parrental) {
                parentalToggle.toggle();
                // Returns early so the drawer stays open after toggling the switch.
                return true;
            } else if (itemId == R.id.nav_about) {
                CommonUtils.showDialog(getSupportFragmentManager(), new AboutFragment());
            }
            closeDrawer();

            return true;
        }
    }

    /**
     * Parcelable without fields, so it can be recreated from a parcel; the activity reaches it as
     * callbackState when the PIN is checked instead of being held.
     */
    private static class PlaylistSettingsPinCodeListener implements PinCodeHelper.PinCodeDialogListener {

        private PlaylistSettingsPinCodeListener() {
        }

        @Override
        public void onPinVerified(Object callbackState, Context context) {
            ((NavigationChannelsActivity)callbackState).openPlaylistSettings();
        }

        // Just do nothing if user clicks Cancel
        @Override
        public void onPinDenied(Object callbackState) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Parcelable.Creator<PlaylistSettingsPinCodeListener> CREATOR = new Parcelable.Creator<PlaylistSettingsPinCodeListener>() {
            @Override
            public PlaylistSettingsPinCodeListener createFromParcel(Parcel in) {
                return new PlaylistSettingsPinCodeListener();
            }

            @Override
            public PlaylistSettingsPinCodeListener[] newArray(int size) {
                return new PlaylistSettingsPinCodeListener[size];
            }
        };
    }

    protected abstract void reloadChannels();

    protected abstract void openPlaylistSettings();


    /**
     * Cursor adapter, that creates playlist entries from the playlists table.
     */
    private static class PlaylistCursorAdapter extends CursorAdapter {

        /**
         * -1 until a cursor is swapped in; swapCursor keeps both in step with the current cursor.
         */
        private int urlColumn = -1;
        private int nameColumn = -1;

        /**
         * Create a new adapter.
         *
         * @param context activity context.
         */
        public PlaylistCursorAdapter(Context context) {
            super(context, null, false);
        }

        /**
         * Returns the display name of the playlist at the given position.
         *
         * @param adapter adapter holding the playlists
         * @param position position of the playlist
         * @return playlist display name
         */
        static String getPlaylistTitle(PlaylistCursorAdapter adapter, int position) {
            final Cursor cursor = (Cursor) adapter.getItem(position);
            String url = cursor.getString(adapter.urlColumn);
            String name = cursor.getString(adapter.nameColumn);

            return RecentPlaylists.getDisplayName(url, name);
        }

        public Playlist buildPlaylist(int position, Playlist.Builder builder) {
            Cursor cursor = (Cursor)getItem(position);
            // getItem moved the cursor to this row, so getPosition returns the position and
            // getItemId reads that row's _id.
            builder.setId(getItemId(cursor.getPosition()));
            Playlist.Builder urlBuilder = builder.setUrl(cursor.getString(urlColumn));
            urlBuilder.setName(cursor.getString(nameColumn));
            return urlBuilder
                    .setSource(CatchupHelper.loadFromDatabaseCursor(cursor))
                    .build();
        }

        /**
         * bindView and newView throw because the adapter never backs a view; it only holds the
         * cursor for position lookups.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            throw new UnsupportedOperationException();
        }

        /*
         * Synchronize columns after cursor is swapped.
         */
        @Override
        public Cursor swapCursor(final Cursor newCursor) {
            final Cursor oldCursor = super.swapCursor(newCursor);

            // getColumnIndexOrThrow throws IllegalArgumentException if the playlists cursor lacks
            // either column.
            urlColumn = newCursor != null ? newCursor.getColumnIndexOrThrow("playlist_url") : -1;
            nameColumn = newCursor != null ? newCursor.getColumnIndexOrThrow("name") : -1;

            return oldCursor;
        }

        public String getPlaylistUrl(int position) {
            Cursor cursor = (Cursor)getItem(position);
            return cursor.getString(urlColumn);
        }
    }

    /**
     * Created at construction, so it posts to the thread that built the activity.
     */
    private final Handler handler = new Handler();

    @Override
    public void applyTheme() {
        ThemeUtils.applyFullscreenTheme(this);
    }

    private long lastBackPressTime;
    /**
     * Created on the first Back press and reused, so cancel hides the same toast that was shown.
     */
    private Toast exitToast;
}
