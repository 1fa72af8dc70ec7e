package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ru.bellevio.android.iptv.common.util.AppInfo;

/**
 * Confirmation dialog that runs the given action only when the positive button is pressed.
 */
public class ConfirmDialog extends DialogFragment {

    public static final int DEFAULT_RESULT;

    static {
        DEFAULT_RESULT = 0;
    }

    private Runnable onConfirm;

    /**
     * Keeps the action while the dialog is recreated, which goes through the no-argument
     * constructor.
     */
    public static class ActionHolder extends ViewModel {
        Runnable onConfirm;
    }

    public ConfirmDialog() {
    }

    public ConfirmDialog(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionHolder holder = new ViewModelProvider(this).get(ActionHolder.class);
        if (onConfirm != null)
            holder.onConfirm = onConfirm;
        else
            onConfirm = holder.onConfirm;
    }

    /**
     * Runs the confirm action on the positive click; AlertDialog dismisses the dialog afterwards.
     * After a process restart the action is gone and the click only closes the dialog.
     */
    public void onConfirmClick(DialogInterface dialog, int which) {
        if (onConfirm != null)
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
