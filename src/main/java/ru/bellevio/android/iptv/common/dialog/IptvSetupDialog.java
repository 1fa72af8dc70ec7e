/*
 * Asks the user to run setup. The positive button opens the setup activity class supplied by the
 * application object of the hosting activity, and the negative button only closes the dialog.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.bellevio.android.iptv.common.IptvApplication;

public class IptvSetupDialog extends DialogFragment {

    public final static int UNUSED_CODE;

    static {
        UNUSED_CODE = 0;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle(2131755216)
            .setMessage(2131755215)
            .setPositiveButton(2131755214,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // The target class is looked up at click time through the application
                        // reached from the host activity, not fixed in this dialog.
                        Intent intent = new Intent(activity, IptvApplication.fromActivity(activity).getSetupActivityClass());
                        IptvSetupDialog.this.startActivity(intent);

                    }
                })
                .setNegativeButton(2131755069, new DialogInterface.OnClickListener() {
                    // Empty listener, because the AlertDialog dismisses itself after a button
                    // click and nothing else is needed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }
}
