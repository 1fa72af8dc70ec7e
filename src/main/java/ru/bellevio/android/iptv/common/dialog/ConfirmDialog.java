package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.util.AppInfo;

/**
 * Confirmation dialog that runs the given action only when the positive button is pressed.
 */
public class ConfirmDialog extends DialogFragment {

    public static final int DEFAULT_RESULT;

    static {
        DEFAULT_RESULT = 0;
    }

    private final Runnable onConfirm;

    public ConfirmDialog(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    /**
     * Runs the confirm action on the positive click; AlertDialog dismisses the dialog afterwards.
     */
    public void onConfirmClick(DialogInterface dialog, int which) {
        onConfirm.run();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // The message string is formatted with the app label as its argument.
        String message = context.getString(2131755049, new AppInfo(context).getLabel());

        // The negative button only dismisses, through the shared no-op listener.
        return new AlertDialog.Builder(context)
            .setTitle(2131755050)
            .setMessage(message)
            .setPositiveButton(2131755075, new ConfirmClickListener(this))
            .setNegativeButton(2131755069, NoOpClickListener.INSTANCE)
            .create();
    }
}
