/*
 * Lets the user add a new UDP proxy or edit an existing one. The presence of fragment arguments
 * chooses edit mode and fills in the fields. The host and port fields are checked on every
 * keystroke by FieldTextWatcher and again on save by SaveClickListener, using the same static
 * validators that show errors on the input layouts. Saving either inserts a row and passes it to
 * CommonUtils.saveProxySettings, or updates the row in the UDP proxies provider and re-saves the
 * settings only when that row is the stored proxy.
 */
package ru.bellevio.android.iptv.common.udpproxy;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.provider.ProviderUris;

public class UdpProxyEditDialog extends DialogFragment {

    private Spinner typeSpinner;
    private EditText nameEdit;
    private EditText hostEdit;
    private EditText portEdit;
    private TextInputLayout hostLayout;
    private TextInputLayout portLayout;
    private AlertDialog dialog;

    /**
     * Shows or clears the host field's error and returns the text unchanged. Callers treat an
     * empty result as invalid.
     */
    static String validateHost(final UdpProxyEditDialog fragment,
                               final String host) {

        if (TextUtils.isEmpty(host)) {
            fragment.hostLayout.setError(fragment.getString(R.string.enter_proxy_ip_address));
        } else {
            fragment.hostLayout.setErrorEnabled(false);
        }

        return host;
    }

    /**
     * Returns the port, or -1 after showing the error. Text that does not parse leaves port at -1,
     * which then fails the range check. Values from 0 to 65535 are accepted, so "0" passes and
     * "70000" returns -1.
     */
    static int validatePort(final UdpProxyEditDialog fragment,
                            final String portText) {
        int port = -1;

        try {
            port = Integer.parseInt(portText);
            fragment.portLayout.setErrorEnabled(false);
        } catch (NumberFormatException e) {
            fragment.portLayout.setError(fragment.getString(R.string.enter_proxy_ip_port));
        }

        if (port < 0 || port > 65535) {
            fragment.portLayout.setError(fragment.getString(R.string.enter_proxy_ip_port));
            return -1;
        }
        fragment.portLayout.setErrorEnabled(false);
        return port;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater factory = LayoutInflater.from(requireContext());
        final View view = factory.inflate(R.layout.udp_proxies_dialog, null);

        nameEdit = view.findViewById(R.id.proxy_name);
        hostEdit = view.findViewById(R.id.proxyAddress);
        portEdit = view.findViewById(R.id.proxyPort);
        typeSpinner = view.findViewById(R.id.proxyType);
        hostLayout = view.findViewById(R.id.host_layout);
        portLayout = view.findViewById(R.id.port_layout);

        hostEdit.addTextChangedListener(new FieldTextWatcher(hostEdit));
        portEdit.addTextChangedListener(new FieldTextWatcher(portEdit));

        // The keys read here are the ones UdpProxyListFragment puts in the bundle when it opens
        // this dialog for editing.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            nameEdit.setText(arguments.getString("name"));
            hostEdit.setText(arguments.getString("host"));
            portEdit.setText(String.valueOf(arguments.getInt("port")));
            typeSpinner.setSelection(arguments.getInt("type"));
        }

        // The positive button gets a null listener here and receives its real one in onShow. A
        // click listener set on the button itself replaces AlertDialog's automatic dismiss, so the
        // dialog stays open while the input is invalid.
        dialog = new AlertDialog.Builder(requireContext())
                .setTitle(arguments == null ? R.string.udp_proxy_add_title : R.string.udp_proxy_edit_title)
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final Button button = UdpProxyEditDialog.this.dialog
                        .getButton(AlertDialog.BUTTON_POSITIVE);

                // This moves keyboard focus from the type spinner straight to the save button.
                typeSpinner.setNextFocusDownId(button.getId());

                button.setOnClickListener(new SaveClickListener(arguments));
            }
        });

        return dialog;
    }

    private class SaveClickListener implements View.OnClickListener {
        Bundle arguments;

        public SaveClickListener(@SuppressWarnings("SameParameterValue") final Bundle arguments) {
            this.arguments = arguments;
        }

        @Override
        public void onClick(final View v) {
            final Context context = getContext();
            if (context == null) {
                return;
            }
            final InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

            String name = nameEdit.getText().toString();
            final int type = typeSpinner.getSelectedItemPosition();
            final String host = validateHost(UdpProxyEditDialog.this,
                    hostEdit.getText().toString());
            final int port = validatePort(UdpProxyEditDialog.this,
                    portEdit.getText().toString());

            // An empty name is stored as null. The list then shows the host in its place.
            if (TextUtils.isEmpty(name)) {
                name = null;
            }

            // Both validators have already run, so every invalid field shows its error before the
            // dialog refuses to close.
            if (TextUtils.isEmpty(host) || port == -1) {
                return;
            }

            final long id;
            // Without arguments, a new row is inserted, and its returned id goes to
            // saveProxySettings together with the entered host, port and type.
            if (arguments == null) {
                id = CommonUtils.insertProxy(context,
                        name,
                        host,
                        port,
                        type);
                CommonUtils.saveProxySettings(context, id, host, port, type);
            } else {
                id = arguments.getLong(BaseColumns._ID);

                final Uri uri = ContentUris.withAppendedId(ProviderUris.getInstance().getUdpProxiesUri(), id);

                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("host", host);
                values.put("port", port);
                values.put("type", type);
                context.getContentResolver().update(uri, values, null, null);

                // In edit mode, the stored settings are refreshed only when the edited row is the
                // proxy currently stored, so the values that are in use stay in step with the row.
                if (CommonUtils.getProxyId(context) == id) {
                    CommonUtils.saveProxySettings(context, id, host, port, type);
                }
            }

            dialog.dismiss();
        }
    }

    private class FieldTextWatcher implements TextWatcher  {
        View view;

        public FieldTextWatcher(final View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(final CharSequence s,
                                      final int start,
                                      final int count,
                                      final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s,
                                  final int start,
                                  final int before,
                                  final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // One watcher class serves both fields and picks the validator by the id of the view
            // it was created for.
            if (view.getId() == R.id.proxyAddress) {
                validateHost(UdpProxyEditDialog.this, s.toString());
            } else if (view.getId() == R.id.proxyPort) {
                validatePort(UdpProxyEditDialog.this, s.toString());
            }
        }
    }
}
