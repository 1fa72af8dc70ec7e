/*
 * Shows a non-cancelable alert whose text is chosen by the "type" argument, an ordinal of
 * DialogType. OK, don't-ask-again and Cancel are wired to three listener classes. Each listener
 * reads the type back through getType, so the arguments must hold "type" before the dialog is
 * shown. The host activity must be a VideoActivity.
 */
package ru.bellevio.android.iptv.common.player.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.player.VideoActivity;

/**
 * Warning dialog; the warning type comes from the "type" argument.
 */
public class PerformanceWarningDialog extends DialogFragment {

    public enum DialogType {
        PerformanceWarning
    }

    public static final int DEFAULT_TYPE = 0;
    static DialogType getType(PerformanceWarningDialog owner) {
        // Indexes DialogType by ordinal: 0 selects PerformanceWarning, and a value outside the
        // enum's range throws.
        return DialogType.values()[owner.getArguments().getInt("type")];
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no cancel path, the user has to pick one of the three buttons.
        setCancelable(false);

        final VideoActivity activity = (VideoActivity) requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        DialogType type = DialogType.values()[getArguments().getInt("type")];
        switch(type) {
            case PerformanceWarning:
                builder.setTitle(R.string.performance_warning_title);
                builder.setMessage(R.string.transcode_prompt);
                break;
        }

        builder.setPositiveButton(android.R.string.ok,
                new WarningPositiveListener(this));
        builder.setNeutralButton(R.string.warning_dont_ask_again,
                new WarningNeutralListener(this));
        builder.setNegativeButton(android.R.string.cancel,
                new WarningExitListener(this, activity));

        return builder.create();
    }
}
