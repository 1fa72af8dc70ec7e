/*
 * Builds an alert with a fixed error title, the message string from the arguments and an OK
 * button.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.R;

/**
 * Shows the error message given under MESSAGE_KEY.
 */
public class ErrorMessageDialog extends DialogFragment {

    public static final String MESSAGE_KEY = "MESSAGE_KEY";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments, or no string under MESSAGE_KEY, the message is null and only the
        // title and button show.
        Bundle args = getArguments();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.error_title)
                .setMessage(args != null ? args.getString(MESSAGE_KEY) : null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
