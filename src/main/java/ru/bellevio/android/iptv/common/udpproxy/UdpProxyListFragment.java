/*
 * Lists the stored UDP proxies through a CursorLoader over the UDP proxies provider, shown by a
 * CursorAdapter with one radio button per row. Clicking a row saves that proxy as the stored one,
 * and the adapter keeps a single radio checked. The long-press context menu and each row's
 * overflow popup both go through handleContextItem to open UdpProxyEditDialog or delete the row.
 * Deleting the stored proxy picks a replacement or clears the saved keys. A switch saves whether
 * proxies are used and, through updateVisibility, hides or shows the list, the add button and the
 * menu. The adapter is created in onActivityCreated, before the loader starts, because the loader
 * callbacks and updateVisibility read it.
 */
package ru.bellevio.android.iptv.common.udpproxy;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ru.bellevio.android.iptv.common.BaseFragment;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.logging.DeferredLogger;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class UdpProxyListFragment extends BaseFragment {

    public static final int DEFAULT_VALUE = 0;

    private final ProxyLoaderCallbacks loaderCallbacks = new ProxyLoaderCallbacks();
    private ProxyCursorAdapter adapter;
    private Button addButton;
    private LinearLayout emptyView;

    /**
     * Clicks the activity's add_item view instead of opening the dialog directly.
     */
    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UdpProxyListFragment.this.getActivity()
                    .findViewById(R.id.add_item)
                    .performClick();
        }
    };

    /*
     * Shows the list and its controls only while proxy use is enabled.
     */
    static void updateVisibility(final UdpProxyListFragment fragment, final boolean enabled) {
        if (!enabled) {
            fragment.addButton.setVisibility(View.INVISIBLE);
            fragment.getListView().setVisibility(View.INVISIBLE);
            fragment.setMenuVisibility(false);
        } else {
            fragment.addButton.setVisibility(View.VISIBLE);
            fragment.getListView().setVisibility(View.VISIBLE);
            fragment.setMenuVisibility(true);
            // When the list is enabled, the empty view is shown only if the adapter has no rows.
            // When it is disabled, the empty view is always shown.
            if (fragment.adapter.getCount() > 0) {
                fragment.emptyView.setVisibility(View.INVISIBLE);
                return;
            }
        }
        fragment.emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles edit and remove for a row. It returns false for an out-of-range position, for a row
     * whose id no longer matches the one captured when the menu opened, or for an unknown menu
     * item. This lets callers fall back to the default handling.
     */
    private boolean handleContextItem(final MenuItem item,
                                      final int position,
                                      final long id) {
        final int count = adapter.getCount();

        if (position < 0 || position >= count) {
            return false;
        }

        //Hope that view was not changed
        if (adapter.getItemId(position) != id) {
            return false;
        }

        final int menuId = item.getItemId();

        final String name = adapter.getName(position);
        final String host = adapter.getHost(position);
        final int port = adapter.getPort(position);
        final int type = adapter.getType(position);

        // The bundle keys match the ones UdpProxyEditDialog reads, and its _ID marks the dialog as
        // being in edit mode.
        if (menuId == R.id.edit_item) {

            final FragmentManager fragmentManager = getFragmentManager();
            final UdpProxyEditDialog dialog = new UdpProxyEditDialog();
            Bundle arguments = new Bundle();
            arguments.putLong(BaseColumns._ID, id);
            arguments.putString("name", name);
            arguments.putString("host", host);
            arguments.putInt("port", port);
            arguments.putInt("type", type);
            dialog.setArguments(arguments);
            CommonUtils.showDialog(fragmentManager, dialog);
            return true;
        }

        if (menuId == R.id.remove_item) {
            final Context context = getContext();

            final Uri uri = ContentUris.withAppendedId(ProviderUris.getInstance().getUdpProxiesUri(), id);
            context.getContentResolver().delete(uri, null, null);

            final long proxyId = CommonUtils.getProxyId(context);
            //The selected proxy was removed: select the one with the highest id or clear the selection
            if (proxyId == id) {
                final ProxyCursorAdapter adapter = this.adapter;

                final int proxyCount = adapter.getCount();
                // The adapter may still hold the old cursor with the deleted row, so that id is
                // skipped. Because maxId starts at 0, only positive ids can win. For example, with
                // ids 3, 7 and 5, deleting 7 selects 5, and deleting the only row leaves maxIndex
                // at -1.
                int maxIndex = -1;
                if (proxyCount > 0) {
                    long maxId = 0;
                    for (int i = 0; i < proxyCount; ++i) {
                        final long proxyItemId = adapter.getItemId(i);
                        if (proxyItemId != id && proxyItemId > maxId) {
                            maxId = proxyItemId;
                            maxIndex = i;
                        }
                    }
                }

                if (maxIndex >= 0) {
                    CommonUtils.saveProxySettings(context,
                            adapter.getItemId(maxIndex),
                            adapter.getHost(maxIndex),
                            adapter.getPort(maxIndex),
                            adapter.getType(maxIndex));
                } else {
                    // With no row left to select, the four stored proxy keys are removed.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .remove("proxy_id")
                            .remove("proxy_ip_address")
                            .remove("proxy_port")
                            .remove("proxy_type")
                            .apply();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ProxyCursorAdapter(getContext());
        setListAdapter(adapter);

        registerForContextMenu(getListView());

        // The list stays hidden until onLoadFinished delivers the first cursor.
        setListShown(false);

        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        // The menu info gives the position and row id at the moment of the long press, and
        // handleContextItem checks them against the current adapter.
        if (handleContextItem(item, menuInfo.position, menuInfo.id)) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        DeferredLogger.getInstance().queueEvent("/UdpProxies");
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                    final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {

        // These items use the same ids as setupContextMenu, so the long-press menu and the
        // overflow popup lead to the same actions.
        menu.add(0, R.id.edit_item, 1, R.string.edit);
        menu.add(0, R.id.remove_item, 2, R.string.remove);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu,
                                    @NonNull final MenuInflater inflater) {

        final MenuItem addItem = menu.add(0, R.id.add_item, 0, R.string.add_udp_proxy);
        addItem.setIcon(R.drawable.ic_add_std);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Icons are tinted with the action bar's themed context so that they match the bar rather
        // than the fragment's theme.
        final Context wrapper = ((AppCompatActivity) getActivity())
                .getSupportActionBar()
                .getThemedContext();
        TintUtils.tintMenuIconsForContext(menu, wrapper);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final @NonNull  LayoutInflater inflater,
                             final @Nullable ViewGroup container,
                             final @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.udp_proxies_list_fragment, container, false);
    }

    @Override
    public void onListItemClick(final ListView lv,
                                final View v,
                                final int position,
                                final long id) {

        // RadioButton.toggle never unchecks a checked button, so the check below passes on every
        // click. Checking the button makes the adapter's listener uncheck the previously checked
        // row.
        final RadioButton radio = v.findViewById(R.id.rb);
        radio.toggle();
        if (radio.isChecked()) {
            final String host = adapter.getHost(position);
            final int port = adapter.getPort(position);
            final int type = adapter.getType(position);

            CommonUtils.saveProxySettings(getActivity(), id, host, port, type);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.add_item) {
            // Without arguments, the dialog opens in add mode.
            CommonUtils.showDialog(getFragmentManager(), new UdpProxyEditDialog());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addButton = view.findViewById(R.id.add_button);
        addButton.setOnClickListener(addClickListener);

        TintUtils.tintButtonDrawables(addButton);

        emptyView = view.findViewById(android.R.id.empty);

        final SwitchCompat switchCompat = view.findViewById(R.id.switch_widget);
        // The switch starts from the saved preference. Each change saves the new value and updates
        // visibility straight away.
        switchCompat.setChecked(AppPreferences.getInstance(getContext()).isProxyUse());
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {

                AppPreferences.getInstance(requireContext()).setProxyUse(isChecked);
                updateVisibility(UdpProxyListFragment.this, isChecked);
            }
        });
    }

    private class ProxyLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        ProxyLoaderCallbacks() {
        }

        @NonNull
        @Override
        public Loader onCreateLoader(final int id, final Bundle args) {
            return new CursorLoader(getContext(),
                    ProviderUris.getInstance().getUdpProxiesUri(),
                    null,
                    null,
                    null,
                    null);
        }

        @Override
        public void onLoadFinished(@NonNull final Loader loader,
                                   final Object data) {
            // Swapping in the cursor also resolves the column indexes that the adapter's getters
            // use.
            final Cursor cursor = (Cursor) data;
            adapter.swapCursor(cursor);

            // The list is shown with an animation only when the fragment is already on screen.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            // Visibility is recomputed here because the empty view depends on the adapter's new
            // row count.
            updateVisibility(UdpProxyListFragment.this,
                    AppPreferences.getInstance(getContext()).isProxyUse());
        }

        @Override
        public void onLoaderReset(final Loader loader) {
            // Releasing the cursor here keeps the adapter from holding a cursor the loader is
            // closing.
            adapter.swapCursor(null);
        }
    }

    private class ProxyCursorAdapter extends CursorAdapter {
        /**
         * Tracks the checked radio in checkedButton. When row B is checked while A is checked, A
         * is unchecked. That uncheck calls this listener again with A as both arguments, where
         * neither condition holds, and then checkedButton becomes B.
         */
        private CompoundButton.OnCheckedChangeListener checkedListener =
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {

                //Keep only one radio button checked
                if (checkedButton != buttonView && checkedButton != null) {
                    checkedButton.setChecked(false);
                }
                if (checkedButton != buttonView || checkedButton == null) {
                    checkedButton = (RadioButton) buttonView;
                }
            }
        };

        private final View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View v) {
                final Context context = v.getContext();

                // The popup gets the same items as the context menu. Its position comes from the
                // tag set in getView, and the id is captured now so that handleContextItem can
                // detect a list that changed while the popup was open.
                PopupMenu popup = new PopupMenu(context, v);
                Menu menu = popup.getMenu();
                UdpProxyListFragment.this.setupContextMenu(menu);

                final int position = (int) v.getTag();
                final long id = getItemId(position);
                final UdpProxyListFragment fragment = UdpProxyListFragment.this;

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        if (fragment.handleContextItem(item, position, id)) {
                            return true;
                        }

                        return false;
                    }
                });

                popup.show();
            }
        };

        /**
         * This is the radio currently checked among the bound rows. It is set by bindView for the
         * stored proxy's row and by the listener on user clicks.
         */
        private RadioButton checkedButton;
        private final LayoutInflater inflater;
        private int idColumn;
        private int nameColumn;
        private int hostColumn;
        private int portColumn;
        private int typeColumn;

        ProxyCursorAdapter(final Context context) {
            super(context, null, 0);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void bindView(@NonNull final  View view,
                                      @NonNull final Context context,
                                      @NonNull final Cursor cursor) {

            TextView primaryText = view.findViewById(R.id.title);
            TextView secondaryText = view.findViewById(R.id.description);
            RadioButton radioButton = view.findViewById(R.id.rb);

            long id = cursor.getLong(idColumn);
            final String host = cursor.getString(hostColumn);
            final String name = cursor.getString(nameColumn);
            final int port = cursor.getInt(portColumn);

            long proxyId = CommonUtils.getProxyId(context);
            // Only the stored proxy's row is checked; with none stored (id 0) no row is.
            boolean isChecked = id == proxyId;

            primaryText.setText(TextUtils.isEmpty(name) ? host : name);
            secondaryText.setText(host + " : " + String.valueOf(port));

            // The listener is removed while setting the state, so binding a recycled view does not
            // uncheck the tracked button or replace it.
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(isChecked);
            radioButton.setOnCheckedChangeListener(checkedListener);

            if (isChecked) {
                checkedButton = radioButton;
            }
        }

        public String getName(final int position) {
            // CursorAdapter.getItem moves the shared cursor to the position, and these getters
            // read from that row.
            return ((Cursor) getItem(position)).getString(nameColumn);
        }

        @Override
        public View getView(final int position,
                            final View convertView,
                            final ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Views are recycled, so the tag is reset on every call to carry the current position
            // to menuClickListener.
            view.findViewById(R.id.overflow_button).setTag(position);
            return view;
        }

        @Override
        public View newView(final Context context,
                            final Cursor cursor,
                            final ViewGroup parent) {
            View view = inflater.inflate(R.layout.udp_proxy_list_item,
                    parent,
                    false);

            ImageView imageView = view.findViewById(R.id.overflow_button);
            // A single listener serves every row. It tells rows apart by the view's position tag.
            imageView.setOnClickListener(menuClickListener);
            imageView.setImageDrawable(TintUtils.tintDrawableForContext(imageView.getDrawable(),
                    context));
            return view;
        }

        @Override
        public Cursor swapCursor(final Cursor c) {
            // Column indexes are looked up once per new cursor, and a missing column throws here.
            // A null cursor keeps the old indexes.
            if (c != null) {
                idColumn = c.getColumnIndexOrThrow(BaseColumns._ID);
                nameColumn = c.getColumnIndexOrThrow("name");
                hostColumn = c.getColumnIndexOrThrow("host");
                portColumn = c.getColumnIndexOrThrow("port");
                typeColumn = c.getColumnIndexOrThrow("type");
            }
            return super.swapCursor(c);
        }

        String getHost(final int position) {
            final Cursor cursor = (Cursor) getItem(position);
            return cursor.getString(hostColumn);
        }

        int getPort(final int position) {
            final Cursor cursor = (Cursor) getItem(position);
            return cursor.getInt(portColumn);
        }

        int getType(final int position) {
            final Cursor cursor = (Cursor) getItem(position);
            return cursor.getInt(typeColumn);
        }
    }

    /**
     * This mirrors onCreateContextMenu for the overflow popup, which has no ContextMenu of its
     * own.
     */
    private void setupContextMenu(final Menu menu) {
        menu.add(0, R.id.edit_item, 1, R.string.edit);
        menu.add(0, R.id.remove_item, 2, R.string.remove);
    }
}
