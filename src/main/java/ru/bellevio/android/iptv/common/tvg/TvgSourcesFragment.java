/*
 * Lists TVG sources from the provider: sources of type 2 together with sources tied to the most
 * recently accessed playlist. From this list the user can add, edit, enable, re-import, refresh
 * and remove sources. A CursorLoader feeds SourcesAdapter, which inserts header rows among the
 * cursor rows and maps each list position back to a cursor position on lookup. The adapter also
 * observes TvgImportManager states and redraws rows with progress or last-update text, throttled
 * through a handler. Menu actions write to the provider, open TvgUrlEditDialog or call
 * TvgImportManager. Removal starts with the import's cancellation, and removeSource then deletes
 * the row and starts OrphanTvgCleaner.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import ru.bellevio.android.iptv.common.R;
import androidx.work.Operation;
import androidx.work.WorkInfo;

import java.util.Date;
import java.util.Locale;

import ru.bellevio.android.iptv.common.BaseFragment;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.loader.ChannelsLoadTask;
import ru.bellevio.android.iptv.common.loader.TvgImportManager;
import ru.bellevio.android.iptv.common.loader.TvgImportState;
import ru.bellevio.android.iptv.common.logging.DeferredLogger;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.AppUtils;
import ru.bellevio.android.iptv.common.util.FilePicker;
import ru.bellevio.android.iptv.common.util.TintUtils;

public class TvgSourcesFragment extends BaseFragment {

    private SourcesAdapter adapter;
    private final SourcesLoaderCallbacks loaderCallbacks = new SourcesLoaderCallbacks();
    private final View.OnClickListener addClickListener =
            new PerformClickListener(this);

    /**
     * Takes a list position, which counts header rows, and the row id the menu was opened for. If
     * the adapter now reports another id at that position, the list has changed under the menu and
     * nothing happens. The three handled ids open the edit dialog with _id and url arguments,
     * cancel the import before removal, or pass the row's load task to FilePicker and refresh
     * imports.
     */
    final boolean onContextItem(MenuItem item, int position, long id) {

        if (position >= 0 && position < adapter.getCount()) {
            if (adapter.getItemId(position) != id) {
                return false;
            }

            switch (item.getItemId()) {
                case 2131296536:
                    FragmentManager fragmentManager = getFragmentManager();
                    String url = adapter.getSourceUrl(position);
                    TvgUrlEditDialog dialog = new TvgUrlEditDialog();
                    Bundle bundle = new Bundle();
                    bundle.putLong("_id", id);
                    bundle.putString("url", url);
                    dialog.setArguments(bundle);
                    CommonUtils.showDialog(fragmentManager, dialog);
                    return true;
                case 2131296535:
                    final String sourceUrl = adapter.getSourceUrl(position);
                    Context application = requireContext().getApplicationContext();
                    // The observer gets the same id, application context and url that removeSource
                    // takes. Because it is bound to the view lifecycle, it stops receiving states
                    // once the view is destroyed.
                    TvgImportManager.getInstance(application).cancelImport(sourceUrl).observe(
                            getViewLifecycleOwner(), new SourceRemovalObserver(this, id, application, sourceUrl));
                    return true;
                case 2131296538:
                    Context context = requireContext();
                    FilePicker.instance.importPlaylistQuietly(context, adapter.getSourceInfo(position), true);
                    TvgImportManager.getInstance(context).refresh();
                    break;
            }
        }
        return false;
    }

    /**
     * Type 2 rows always get the removal item. They get the edit item only when URLUtil finds the
     * url is neither a file: nor a content: url. Rows of any other type get only the re-import
     * item.
     */
    final void buildContextMenu(Menu menu, int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (SourcesAdapter.isTvgType(adapter, cursor)) {
            String url = adapter.getSourceUrl(position);

            boolean isRemote = !URLUtil.isFileUrl(url) && !URLUtil.isContentUrl(url);
            if (isRemote) {
                menu.add(0, 2131296536, 1, 2131755293);
            }
            menu.add(0, 2131296535, 2, 2131755292);
        } else {
            menu.add(0, 2131296538, 1, 2131755239);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SourcesAdapter(getActivity());
        setListAdapter(adapter);

        registerForContextMenu(getListView());

        // The list stays hidden until the first cursor arrives in onLoadFinished.
        setListShown(false);

        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result, including those from the document picker opened in
        // onOptionsItemSelected, goes to FilePicker without calling super.
        FilePicker.instance.onActivityResult(requireActivity(), requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (onContextItem(menuItem, menuInfo.position, menuInfo.id)) {
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        DeferredLogger.getInstance().queueEvent("/TvgSources");
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View view,
                                    ContextMenu.ContextMenuInfo contextMenuInfo) {
        buildContextMenu(menu, ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // The submenu holds the two add choices, the URL dialog and the document picker, and a
        // separate item that is never shown as an action triggers a refresh. These ids must match
        // the ones checked in onOptionsItemSelected.
        SubMenu subMenu = menu.addSubMenu(0, 2131296524, 0, 2131755289);
        subMenu.getItem().setIcon(2131230913)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu.add(0, 2131296525, 0, 2131755290);
        subMenu.add(0, 2131296542, 0, 2131755297);
        menu.add(0, 2131296541, 0, 2131755295)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        TintUtils.tintMenuIconsForContext(menu,
                ((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(2131492938, viewGroup, false);
    }

    /**
     * Clicking a row toggles its checkbox, which fires the adapter's checked listener and so
     * writes the enabled flag.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ((CheckBox) view.findViewById(2131296405)).toggle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The three checks are independent, and every path still returns the result of super.
        if (menuItem.getItemId() == 2131296525) {
            CommonUtils.showDialog(getFragmentManager(), new TvgUrlEditDialog());
        }

        if (menuItem.getItemId() == 2131296542) {
            FilePicker.instance.selectDocument(this);
        }

        if (menuItem.getItemId() == 2131296541) {
            Context context = getContext();
            if (context != null) {
                TvgImportManager.getInstance(context).refresh();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button addButton = view.findViewById(2131296324);
        addButton.setOnClickListener(this.addClickListener);
        TintUtils.tintButtonDrawables(addButton);
    }

    /**
     * Does nothing while the cancellation is IN_PROGRESS. Any other state, success or failure,
     * deletes the row by id and starts OrphanTvgCleaner on the url, so the guide data goes only if
     * no other row uses it. It also drops the url from the adapter's import state.
     */
    public void removeSource(long id, Context context, String url, Operation.State state) {
        if (state instanceof Operation.State.IN_PROGRESS) {
            return;
        }

        Uri contentUri = ContentUris.withAppendedId(ProviderUris.getInstance().getTvgSourcesUri(), id);
        context.getContentResolver().delete(contentUri, null, null);

        new OrphanTvgCleaner(this, "clearTvgSources", context, url).start();
        adapter.loadState.remove(url);
    }

    private class SourcesLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @NonNull
        @Override
        public Loader onCreateLoader(int id, Bundle bundle) {
            // Ordering by type and then _id keeps rows of one type together, and the adapter
            // relies on this by placing its second header before the first type 2 row it finds.
            return new CursorLoader(requireActivity(), ProviderUris.getInstance().getTvgSourcesUri(),
                    null,
                    "type=2 OR playlist_id IN (SELECT _id FROM playlists ORDER BY playlist_access_time DESC LIMIT 1)",
                    null,
                    "type, _id");
        }

        @Override
        public void onLoadFinished(@NonNull Loader loader, Object data) {
            adapter.swapCursor((Cursor) data);

            // The list should now be shown.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader loader) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Wraps the loader's cursor and inserts header rows. One header sits at list position 0, and
     * when the first type 2 row is not the first cursor row, another header sits just before that
     * row. Public lookups go through toCursorPosition. The checkbox tag and its listener use raw
     * cursor positions instead.
     */
    class SourcesAdapter extends CursorAdapter implements Observer {
        final TvgSourcesFragment owner = TvgSourcesFragment.this;
        /**
         * Reads the cursor position that bindView stored in the tag and calls CursorAdapter's own
         * getItem and getItemId, so the header mapping is not applied twice. Any cancelImport for
         * an unchecked box and the provider write both run on a new thread.
         */
        private final CompoundButton.OnCheckedChangeListener checkedListener =
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Integer position = (Integer) buttonView.getTag();
                        if (position == null) {
                            return;
                        }

                        Cursor cursor = (Cursor) SourcesAdapter.super.getItem(position);
                        if (cursor == null) {
                            return;
                        }
                        final String sourceUrl = cursor.getString(urlColumn);
                        final long itemId = SourcesAdapter.super.getItemId(position);

                        new Thread() {
                            public void run() {
                                if (!isChecked) {
                                    TvgImportManager.getInstance(requireContext())
                                            .cancelImport(sourceUrl);
                                }

                                Context context = requireContext();

                                Uri contentUri = ContentUris.withAppendedId(ProviderUris.getInstance().getTvgSourcesUri(), itemId);
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("enabled", isChecked);

                                context.getContentResolver()
                                        .update(contentUri, contentValues, null,
                                                null);
                            }
                        }.start();
                    }
                };

        private final View.OnClickListener iconClickListener = new MenuOpenListener(this);

        /**
         * Holds the latest import states by url. onChanged replaces it and bindView reads it.
         */
        private TvgImportState loadState = TvgImportState.empty();
        private final Handler refreshHandler =
                new Handler(new AdapterRefreshCallback(this));

        private int enabledColumn;
        /**
         * Set only in swapCursor: -1 when the cursor has no type 2 row, otherwise the cursor
         * position of the first such row. getCount, isHeader and toCursorPosition derive the
         * header layout from it.
         */
        private int headerPosition;
        private int lastUpdatedColumn;
        private final LayoutInflater inflater;

        private int sourceColumn;
        private int typeColumn;
        private int urlColumn;

        SourcesAdapter(Context context) {
            super(context, null, 0);
            inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // getViewLifecycleOwner needs the fragment's view to exist, so the adapter can only be
            // built after onCreateView, which is why onActivityCreated creates it.
            TvgImportManager.getInstance(context).observeStates()
                    .observe(getViewLifecycleOwner(), this);
        }

        static boolean isTvgType(SourcesAdapter adapter, Cursor cursor) {
            return cursor.getInt(adapter.typeColumn) == 2;
        }

        // Maps a list position to a cursor position, skipping the header rows
        private int toCursorPosition(int position) {
            if (isHeader(position)) {
                return -1;
            }
            if (headerPosition > 0 && position > headerPosition) {
                return (position - 2);
            }
            return (position - 1);
        }

        /**
         * Position 1 is never a header. This covers headerPosition 0, where headerPosition + 1 is
         * 1 but the only header is at 0. With headerPosition -1 the sum is 0, so again only
         * position 0 is a header.
         */
        private boolean isHeader(int position) {
            if (position == 0) {
                return true;
            }
            if (position == 1) {
                return false;
            }
            return position == (headerPosition + 1);
        }

        /**
         * Returning false makes ListView ask isEnabled for each row, so header rows cannot be
         * clicked.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView titleView = view.findViewById(R.id.title);
            TextView nameView = view.findViewById(2131296436);

            String url = cursor.getString(urlColumn);
            // Local urls get no url line and the other icon. The title is the url's last path
            // segment in both cases.
            boolean nameAbsent = AppUtils.isLocalUrl(url);

            Uri uri = Uri.parse(url);

            nameView.setText(nameAbsent ? null : url);
            nameView.setVisibility(nameAbsent ? View.GONE : View.VISIBLE);
            titleView.setText(uri.getLastPathSegment());
            ImageView iconView = view.findViewById(R.id.icon);
            iconView.setImageDrawable(TintUtils
                    .tintDrawableForContext(
                            ContextCompat.getDrawable(context, nameAbsent ? 2131230925 : 2131230960),
                            context));

            int enabled = cursor.getInt(enabledColumn);

            CheckBox valueView = view.findViewById(2131296405);
            // The listener is detached while the stored flag is applied, so rebinding a recycled
            // row does not write to the provider.
            valueView.setOnCheckedChangeListener(null);
            valueView.setChecked(enabled == 1);
            valueView.setOnCheckedChangeListener(checkedListener);
            // The tag holds the cursor position, not the list position, which matches how
            // checkedListener looks the row up.
            valueView.setTag(Integer.valueOf(cursor.getPosition()));

            long lastUpdated = cursor.getLong(lastUpdatedColumn);

            if (getContext() == null) {
                return;
            }

            TvgImportState.ImportProgress state = loadState.get(url);
            // A source that has a recorded update time but no live state, or only a cancelled one,
            // is shown as succeeded.
            if ((state == null || state.getState() == WorkInfo.State.CANCELLED) && lastUpdated > 0) {
                state = TvgImportState.ImportProgress.succeeded();
            }
            ProgressBar progress = view.findViewById(2131296658);
            TintUtils.tintProgressBar(progress);
            TextView updateInfoView = view.findViewById(2131296731);

            String updateInfo;
            if (state == null) {
                progress.setVisibility(View.GONE);
                updateInfo = requireContext().getString(2131755504);
                updateInfoView.setText(updateInfo);
            } else {
                switch (state.getState()) {
                    // A progress of 0 shows an indeterminate bar. This case returns early, leaving
                    // the status text hidden instead of reaching the final setVisibility.
                    case RUNNING:
                        int progressValue = state.getProgress();
                        progress.setProgress(progressValue);
                        progress.setIndeterminate(progressValue == 0);
                        progress.setVisibility(View.VISIBLE);
                        updateInfoView.setVisibility(View.GONE);
                        return;
                    case SUCCEEDED:
                        progress.setVisibility(View.GONE);

                        Context appContext = requireContext();
                        Date lastUpdateDate = new Date(lastUpdated);
                        long timeElapsed = (new Date()).getTime() - lastUpdateDate.getTime();
                        String formatted;

                        // The largest unit whose threshold is passed is used. For example, 90
                        // minutes is 5,400,000 ms, which is over one hour and gives hours = 1. 30
                        // hours is over a day and gives days = 1, and 59 minutes gives minutes =
                        // 59.
                        if (timeElapsed > 24 * 60 * 60 * 1000L) {
                            int days = (int) (timeElapsed / (24 * 60 * 60 * 1000L));
                            formatted = appContext.getResources()
                                    .getQuantityString(
                                            2131689473, days, days);
                        } else if (timeElapsed > 60 * 60 * 1000L) {
                            int hours = (int) (timeElapsed / (60 * 60 * 1000L));
                            formatted = appContext.getResources()
                                    .getQuantityString(
                                            2131689474, hours, hours);
                        } else {
                            int minutes = (int) (timeElapsed / (60 * 1000L));
                            formatted = appContext.getResources()
                                    .getQuantityString(
                                            2131689475, minutes, minutes);
                        }

                        updateInfo = String.format(Locale.getDefault(),
                                requireContext().getString(2131755503), formatted);
                        break;
                    case FAILED:
                        progress.setVisibility(View.GONE);
                        updateInfo = requireContext().getString(2131755502);
                        break;
                    case ENQUEUED:
                        progress.setVisibility(View.GONE);
                        updateInfo = requireContext().getString(2131755505);
                        break;
                    default:
                        progress.setVisibility(View.GONE);
                        updateInfo = requireContext().getString(2131755504);
                        break;
                }
                updateInfoView.setText(updateInfo);
            }
            updateInfoView.setVisibility(View.VISIBLE);
        }

        ChannelsLoadTask getSourceInfo(int position) {
            Cursor cursor = (Cursor) super.getItem(toCursorPosition(position));

            return new ChannelsLoadTask(-1L, cursor.getString(urlColumn),
                    cursor.getString(sourceColumn), null);
        }

        @Override
        public int getCount() {
            // An empty cursor shows no headers at all. A headerPosition of -1 or 0 adds one header
            // and any larger value adds two, so three rows with headerPosition 2 give a count of
            // 5.
            int count = super.getCount();
            if (count == 0) {
                return 0;
            }
            boolean hasSourceHeader = headerPosition != 0;
            if (hasSourceHeader) {
                count++;
            }
            boolean hasRegularHeader = headerPosition >= 0;
            if (hasRegularHeader) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(toCursorPosition(position));
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(toCursorPosition(position));
        }

        @Override
        public int getItemViewType(int position) {
            return isHeader(position) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Header rows reuse convertView directly. getItemViewType keeps the two layouts apart,
            // so the view recycled for a header is a previous header, as the cast to TextView
            // requires.
            int realPosition = toCursorPosition(position);
            if (realPosition < 0) {
                View view = convertView == null
                        ? inflater.inflate(2131492964, viewGroup, false)
                        : convertView;

                TextView headerView = (TextView) view;
                // Position 0 shows the text for the non-type-2 group unless the first cursor row
                // is type 2. The other text always heads the type 2 group.
                boolean sourceHeader = position == 0 && headerPosition != 0;
                headerView.setText(sourceHeader ? 2131755238
                        : 2131755237);

                return headerView;
            }
            View view = super.getView(realPosition, convertView, viewGroup);

            ImageView contextMenuIcon = view.findViewById(2131296424);
            // Unlike the checkbox, the context icon is tagged with the list position.
            contextMenuIcon.setTag(position);

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        String getSourceName(int position) {
            String source = ((Cursor) super.getItem(toCursorPosition(position)))
                    .getString(sourceColumn);
            // Falls back to the url when the source column is null.
            return source == null ? getSourceUrl(position) : source;
        }

        String getSourceUrl(int position) {
            return ((Cursor) super.getItem(toCursorPosition(position))).getString(urlColumn);
        }

        @Override
        public boolean isEnabled(int position) {
            return !isHeader(position);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View view = inflater.inflate(2131492963, viewGroup, false);

            ImageView contextMenuIcon = view.findViewById(2131296424);
            contextMenuIcon.setOnClickListener(iconClickListener);
            contextMenuIcon.setImageDrawable(TintUtils.tintDrawableForContext(contextMenuIcon.getDrawable(), context));

            return view;
        }

        @Override
        public void onChanged(Object o) {
            // The first non-empty state after an empty one posts message 22 at once. Otherwise a
            // message is posted 500 ms later, and only if none is already pending, so a burst of
            // progress updates yields a single message for refreshHandler's callback.
            TvgImportState state = (TvgImportState) o;

            boolean sourcesAdded = loadState.isEmpty() && !state.isEmpty();
            loadState = state;

            if (sourcesAdded) {
                refreshHandler.sendEmptyMessage(22);
            } else {
                if (!refreshHandler.hasMessages(22)) {
                    refreshHandler.sendEmptyMessageDelayed(22, 500);
                }
            }
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // Column indexes and headerPosition are recomputed only for a new non-null cursor, and
            // getColumnIndexOrThrow throws if any of the five columns is missing. The scan moves
            // the cursor, which CursorAdapter moves again before each use. A null cursor cancels
            // pending refresh messages.
            Cursor prevCursor = getCursor();

            if (cursor == null) {
                refreshHandler.removeMessages(22);
            }
            if (cursor != null && cursor != prevCursor) {
                urlColumn = cursor.getColumnIndexOrThrow("url");
                sourceColumn = cursor.getColumnIndexOrThrow("source");
                typeColumn = cursor.getColumnIndexOrThrow("type");
                enabledColumn = cursor.getColumnIndexOrThrow("enabled");
                lastUpdatedColumn = cursor.getColumnIndexOrThrow("last_updated");

                headerPosition = -1;

                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (cursor.getInt(typeColumn) == 2) {
                        headerPosition = cursor.getPosition();
                        break;
                    }
                }
            }

            return super.swapCursor(cursor);
        }
    }
}
