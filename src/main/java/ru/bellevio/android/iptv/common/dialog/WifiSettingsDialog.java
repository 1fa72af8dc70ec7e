/*
 * Offers to open the system Wi-Fi settings and carries a checkbox whose state is saved by both
 * buttons. The positive button saves the setting and then launches the settings screen, while the
 * negative button only saves it. Dismissing without a button, such as by back press, saves
 * nothing.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.util.AppPreferences;

public class WifiSettingsDialog extends DialogFragment {

    /**
     * Set in onCreateDialog and read later by both button listeners.
     */
    private CheckBox checkBox;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(2131492928, null);
        checkBox = view.findViewById(2131296627);

        return new AlertDialog.Builder(getActivity())
            .setTitle(2131755205)
            .setView(view)
            .setPositiveButton(2131755202, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is stored inverted: a ticked box saves false and an unticked box
                    // saves true.
                    AppPreferences.getInstance(getActivity()).setCheckWifiState(!checkBox.isChecked());
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
            })
            .setNegativeButton(2131755201, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same inverted save as the positive button, without opening settings.
                    AppPreferences.getInstance(getActivity()).setCheckWifiState(!checkBox.isChecked());
                }
            })
            .create();
    }
}
