/*
 * Asks for a directory name in an inflated layout and, on the positive button, passes the entered
 * text to the hosting SelectDirectoryActivity. The negative button has no listener, so it only
 * dismisses.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.SelectDirectoryActivity;

public class SelectDirectoryDialog extends DialogFragment {

    /**
     * Kept in a field so the click listener can find the text field after the dialog is built.
     */
    private View contentView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(2131492926, null);

        return new AlertDialog.Builder(getActivity())
            .setView(contentView)
            .setNegativeButton(2131755069, null)
            .setPositiveButton(2131755075, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast needs SelectDirectoryActivity as host; any other host throws
                // ClassCastException on confirm.
                EditText editText = contentView.findViewById(2131296623);
                ((SelectDirectoryActivity)getActivity()).onDirectoryNameEntered(editText.getText().toString());
            }
        }).create();

    }
}
