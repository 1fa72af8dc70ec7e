/*
 * Shows the stored playlists as a list with two header rows, ordered by last access so the first
 * row is the one treated as active. A cursor loader from LoaderManager feeds the adapter, which
 * maps list positions to cursor rows around the headers. A long press on a row opens a context
 * menu, and each row's menu icon opens a popup built with the same items; context-menu choices are
 * handled by handleContextItem. The options menu adds a playlist either through a dialog or
 * through the file picker, whose result returns via onActivityResult.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import ru.bellevio.android.iptv.common.R;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.logging.DeferredLogger;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.provider.RecentPlaylists;
import ru.bellevio.android.iptv.common.util.FilePicker;
import ru.bellevio.android.iptv.common.util.PlaylistIntents;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.util.AppUtils;

public class PlaylistsFragment extends BaseFragment
{
    private final PlaylistLoaderCallbacks loaderCallbacks = new PlaylistLoaderCallbacks();
    /**
     * Attached to the add button in onViewCreated.
     */
    private final View.OnClickListener addClickListener = new ActivityClickListener(this);

    private PlaylistsFragment.PlaylistsAdapter adapter;

    /**
     * Acts on a context-menu choice for a list position and returns false when the position or id
     * no longer matches, so the caller falls back to the default handling.
     */
    final boolean handleContextItem(MenuItem menuItem, int position, long id) {
        // The id check makes sure the row at this position is still the one the menu was opened
        // for, in case the list reloaded meanwhile.
        if (position >= 0 && position < adapter.getCount() && adapter.getItemId(position) == id) {
            if (menuItem.getItemId() == 2131296537) {
                PlaylistIntents.openPlaylist(getActivity(), adapter.getPlaylist(position));
                return true;
            } else if (menuItem.getItemId() == 2131296535) {
                // Position 1 is the first cursor row, the active playlist; deleting it first
                // promotes another one.
                if (position == 1) {
                    Playlist newActive;
                    // A count of 2 means a single playlist and nothing to promote; otherwise
                    // position 3, the second cursor row, becomes the new first entry.
                    if (adapter.getCount() == 2) {
                        newActive = null;
                    } else {
                        newActive = adapter.getPlaylist(3);
                    }

                    RecentPlaylists.getInstance(this.getContext()).addRecentPlaylist(newActive, -1);
                }

                long playlistId = adapter.getItemId(position);
                RecentPlaylists.getInstance(this.requireContext()).deletePlaylist(playlistId);
                return true;
            } else if (menuItem.getItemId() == 2131296536) {
                Playlist playlist = adapter.getPlaylist(position);
                // Only position 1 is passed to the edit dialog as active.
                boolean isActive = position == 1;
                PlaylistEditFragment fragment = new PlaylistEditFragment();
                Bundle args = new Bundle();
                args.putParcelable("playlist", playlist);
                args.putBoolean("is_active", isActive);
                fragment.setArguments(args);
                CommonUtils.showDialog(this.getFragmentManager(), fragment);
                return true;
            }
        }
            return false;


    }

    /**
     * Used by both the context menu and the row popup, so both show the same items in the same
     * order.
     */
    private void addContextMenuItems(Menu menu) {
        menu.add(0, 2131296537, 0, 2131755294);
        menu.add(0, 2131296536, 1, 2131755293);
        menu.add(0, 2131296535, 2, 2131755292);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new PlaylistsAdapter(this.getActivity());
        setListAdapter(adapter);
        registerForContextMenu(this.getListView());
        // The list stays hidden until the loader delivers its first result.
        setListShown(false);
        LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns the result of the picker started by selectFile in onOptionsItemSelected.
        FilePicker.instance.onActivityResult(requireActivity(), requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo listContextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (!handleContextItem(item, listContextMenuInfo.position, listContextMenuInfo.id)) {
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called.
        this.setHasOptionsMenu(true);
        IptvApplication.fromActivity(requireActivity()).initialize();
        DeferredLogger.getInstance().queueEvent("/Playlists");
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Header positions have no cursor and so no URL, so long-pressing a header shows no menu.
        if (adapter.getPlaylistUrl(adapterContextMenuInfo.position) != null) {
            addContextMenuItems(menu);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        SubMenu addSubMenu = menu.addSubMenu(0, 2131296524, 0, 2131755289);
        addSubMenu.getItem().setIcon(2131230913).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addSubMenu.add(0, 2131296525, 0, 2131755290);
        addSubMenu.add(0, 2131296542, 0, 2131755297);
        // Icons are tinted against the action bar's themed context so they match the toolbar
        // rather than the page.
        TintUtils.tintMenuIconsForContext(menu, ((AppCompatActivity)requireActivity()).getSupportActionBar().getThemedContext());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131492945, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        PlaylistIntents.openPlaylist(this.getActivity(), adapter.getPlaylist(position));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2131296525) {
            NewPlaylistDialog fragment = new NewPlaylistDialog();
            CommonUtils.showDialog(this.getFragmentManager(), fragment);
            return true;
        } else if (item.getItemId() == 2131296542) {
            FilePicker.instance.selectFile(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button addButton = view.findViewById(2131296324);
        addButton.setOnClickListener(addClickListener);
        TintUtils.tintButtonDrawables(addButton);
    }

    /**
     * Wraps the playlist cursor and adds two header rows. Row views carry their adapter position
     * as a tag so the menu icon can find its row.
     */
    protected class PlaylistsAdapter extends CursorAdapter {
        final PlaylistsFragment outer = PlaylistsFragment.this;
        /**
         * Both indexes are -1 until a cursor is swapped in, and buildPlaylist reads them.
         */
        private int urlColumnIndex = -1;
        private int nameColumnIndex = -1;
        private final View.OnClickListener menuClickListener = new ContextMenuListener();

        class ContextMenuListener implements View.OnClickListener {
            final PlaylistsAdapter outer = PlaylistsAdapter.this;

            @Override
            public void onClick(View view) {
                // The tag is the adapter position set in getView, so getItemId and getPlaylistUrl
                // below apply the header mapping.
                int position = (int)view.getTag();
                long playlistId = getItemId(position);
                String playlistUrl = getPlaylistUrl(position);
                if (playlistUrl != null) {
                    Context context = view.getContext();
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    Menu menu = popupMenu.getMenu();
                    PlaylistsFragment.this.addContextMenuItems(menu);
                    // The popup keeps the position and id so the choice can later be checked
                    // against the current list.
                    popupMenu.setOnMenuItemClickListener(new PopupMenuListener(this, position, playlistId));
                    popupMenu.show();
                }

            }
        }
        private final LayoutInflater inflater;

        public PlaylistsAdapter(Context context) {
            super(context, null, 0);
            this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        }

        /**
         * The cursor is already moved to a raw row, so the base getItemId is called with that raw
         * position, bypassing the header mapping of this class.
         */
        private Playlist buildPlaylist(Cursor cursor) {
            Playlist.Builder builder = Playlist.builder();
            builder.setId(super.getItemId(cursor.getPosition()));
            Playlist.Builder builderWithUrl = builder.setUrl(cursor.getString(this.urlColumnIndex));
            builderWithUrl.setName(cursor.getString(this.nameColumnIndex));
            return builderWithUrl.setSource(CatchupHelper.loadFromDatabaseCursor(cursor)).build();
        }

        public Playlist getPlaylist(int position) {
            return this.buildPlaylist((Cursor)this.getItem(position));
        }

        /**
         * False makes the ListView ask isEnabled, so header rows cannot be clicked or selected.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Playlist playlist = this.buildPlaylist(cursor);
            String url = playlist.getUrl();
            String displayName = RecentPlaylists.getDisplayName(url, playlist.getName());
            TextView nameView = view.findViewById(2131296619);
            nameView.setText(displayName);
            TextView urlView = view.findViewById(2131296436);
            urlView.setText(url);
            int urlVisibility;
            // content: URLs hide the URL line, leaving only the display name.
            if (URLUtil.isContentUrl(url)) {
                urlVisibility = View.GONE;
            } else {
                urlVisibility = View.VISIBLE;
            }

            urlView.setVisibility(urlVisibility);
            ImageView iconView = view.findViewById(R.id.icon);
            int resourceId;
            if (AppUtils.isLocalUrl(url)) {
                resourceId = 2131230925;
            } else {
                resourceId = 2131230960;
            }

            Drawable icon = ContextCompat.getDrawable(context, resourceId);
            iconView.setImageDrawable(TintUtils.tintDrawableForContext(icon, context));
        }

        /**
         * Returns null for header positions, because getItem gives no cursor there.
         */
        String getPlaylistUrl(int position) {
            Cursor cursor = (Cursor)this.getItem(position);
            return cursor != null ? cursor.getString(this.urlColumnIndex) : null;
        }

        // Two header rows are added: one before the active playlist and one before the others
        @Override
        public int getCount() {
            int count = super.getCount();
            if (count == 0) {
                return 0;
            } else {
                // Example: 1 row gives 2 positions (header and active row, with no second header);
                // 3 rows give 5 positions: header, row 0, header, row 1, row 2.
                return count == 1 ? 2 : count + 2;
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return this.getView(position, convertView, parent);
        }

        @Override
        public Object getItem(int position) {
            // Position 1 maps to row 0 and later positions drop both headers, e.g. 3 to row 1 and
            // 4 to row 2; headers give null.
            return !this.isEnabled(position) ? null : super.getItem(position == 1 ? 0 : position - 2);
        }

        @Override
        public long getItemId(int position) {
            // Headers return id 0, so an id check against a real row fails there.
            return !this.isEnabled(position) ? 0L : super.getItemId(position == 1 ? 0 : position - 2);
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are type 1 and rows type 0, which keeps recycled header views apart from row
            // views so the TextView cast below holds.
            return !this.isEnabled(position) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (!this.isEnabled(position)) {
                TextView textView;
                if (convertView == null) {
                    textView = (TextView)this.inflater.inflate(2131492964, parent, false);
                } else {
                    textView = (TextView)convertView;
                }

                int headerText;
                // Position 0 heads the active playlist; the only other header is position 2.
                if (position == 0) {
                    headerText = 2131755380;
                } else {
                    headerText = 2131755384;
                }

                textView.setText(headerText);
                return textView;
            } else {
                // Maps the position to a cursor row as getItem does, then tags the menu icon with
                // the adapter position, because recycled views move between positions.
                View view = super.getView(position > 1 ? position - 2 : 0, convertView, parent);
                ImageView menuView = view.findViewById(2131296424);
                menuView.setTag(position);
                return view;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // Positions 0 and 2 are the section headers
        @Override
        public boolean isEnabled(int position) {
            // With a single playlist getCount is 2, so position 2 never appears.
            return position != 0 && position != 2;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = this.inflater.inflate(2131492968, parent, false);
            ImageView menuView = view.findViewById(2131296424);
            // The shared listener is attached once per inflated view; only the tag changes between
            // binds.
            menuView.setOnClickListener(this.menuClickListener);
            Drawable drawable = menuView.getDrawable();
            menuView.setImageDrawable(TintUtils.tintDrawableForContext(drawable, context));
            return view;
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            Cursor old = super.swapCursor(newCursor);
            // getColumnIndexOrThrow fails at once if the cursor lacks the playlist_url or name
            // column, instead of failing later during binding.
            this.urlColumnIndex = newCursor != null ? newCursor.getColumnIndexOrThrow("playlist_url") : -1;
            this.nameColumnIndex = newCursor != null ? newCursor.getColumnIndexOrThrow("name") : -1;
            return old;
        }
    }

    private class PlaylistLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        @NonNull
        public Loader onCreateLoader(int i, Bundle bundle) {
            // Sorted by last access, newest first, so the first row is the most recently used
            // playlist.
            return new CursorLoader(requireContext(), ProviderUris.getInstance()
                    .getPlaylistsUri(), null, null, null, "playlist_access_time DESC");
        }

        @Override
        public void onLoadFinished(@NonNull Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            // The loader owns the cursor, so the old one returned here is not closed.
            adapter.swapCursor(cursor);
            Fragment fragment = PlaylistsFragment.this;
            boolean hasItems;
            if (cursor != null && cursor.getCount() > 0) {
                hasItems = true;
            } else {
                hasItems = false;
            }

            FragmentActivity activity = fragment.getActivity();
            // The host activity is told whether any playlist exists, if it listens for that.
            if (activity instanceof LoadingStateListener) {
                ((LoadingStateListener) activity).onLoadingChanged(hasItems);
            }

            // The list fades in only when the fragment is resumed; otherwise it appears without
            // animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader loader) {
            // Drops the cursor before the loader releases it, so the adapter never reads a closed
            // cursor.
            adapter.swapCursor(null);
        }
    }
}
