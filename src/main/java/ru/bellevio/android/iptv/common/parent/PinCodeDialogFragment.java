/*
 * Shows a dialog that either checks an entered PIN against a lock's stored one or, in creation
 * mode, takes a new PIN twice and saves it when both entries match. The modes and a parcelable
 * listener travel in the fragment arguments, and the listener hears onPinVerified or onPinDenied,
 * both given the context as the parent. The dialog can be run by the fragment manager or directly
 * through show(), which relies on the context given to newInstance instead of an attached host.
 * Subclasses choose the lock by returning its settings from createSettings.
 */
package ru.bellevio.android.iptv.common.parent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import ru.bellevio.android.iptv.common.util.LockSettings;

@SuppressWarnings("FieldCanBeLocal")
public abstract class PinCodeDialogFragment extends DialogFragment {

    /**
     * Set by newInstance; when present, getContext returns it, so the dialog can be built and
     * checked without being attached.
     */
    private Context attachedContext;
    private AlertDialog activeDialog;
    private EnumSet<PinCodeMode> modes;

    private TextInputLayout inputLayout;
    private TextInputEditText pinField;
    private TextView messageView;
    /**
     * Holds the first entry in creation mode; non-null means the dialog is on the confirmation
     * step.
     */
    private String firstPin;
    private PinCodeHelper.PinCodeDialogListener listener;

    public enum PinCodeMode {
        INIT_PIN_CODE,
        TEXT_PASSWORD
    }

    public static final int FLAG_NONE = 0;

    /**
     * Builds the dialog without the fragment manager. The positive button exists only after
     * show(), and its own click listener replaces the no-op one so a wrong PIN does not close the
     * dialog.
     */
    public void show() {
        AlertDialog dialog = (AlertDialog) onCreateDialog(null);
        dialog.show();
        this.activeDialog = dialog;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this::onPositiveClick);
    }

    private boolean isTextMode() {
        return modes.contains(PinCodeMode.TEXT_PASSWORD);
    }

    protected abstract LockSettings createSettings();

    protected static PinCodeDialogFragment newInstance(PinCodeHelper.PinCodeDialogListener listener, Context context,
                                                       PinCodeDialogFragment fragment, EnumSet<PinCodeMode> modes) {
        final Bundle arguments = new Bundle();
        int flags = 0;
        // Each mode is one bit at its ordinal: INIT_PIN_CODE gives 1, TEXT_PASSWORD gives 2, and
        // both together give 3.
        for (PinCodeMode mode : modes)
            flags |= 1 << mode.ordinal();
        arguments.putInt("flags", flags);
        arguments.putParcelable("listener", listener);

        fragment.setArguments(arguments);
        fragment.attachedContext = context;
        return fragment;
    }

    private void notifyDenied() {
        // Denial is reported with the context as the parent, and is skipped when there is no
        // context.
        Context ctx = getContext();
        if (ctx != null)
            listener.onPinDenied(ctx);
    }

    public void onNegativeClick(DialogInterface dialogInterface, int i) {
        notifyDenied();
    }

    public void onCancelled(DialogInterface dialogInterface) {
        notifyDenied();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        notifyDenied();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Restores the first entry after recreation so the dialog reopens on the confirmation
        // step.
        if (bundle != null) {
            firstPin = bundle.getString("confirmPinCode");
        }

        final Bundle arguments = getArguments();

        final int flags = arguments.getInt("flags");

        final List<PinCodeMode> modes = new ArrayList<>();

        for (PinCodeMode mode : PinCodeMode.values()) {
            if ((flags & (1 << mode.ordinal())) != 0)
                modes.add(mode);
        }
        // EnumSet.copyOf throws on an empty collection, so having no flags maps to an empty set
        // instead.
        this.modes = modes.isEmpty() ? EnumSet.noneOf(PinCodeMode.class) : EnumSet.copyOf(modes);

        listener = arguments.getParcelable("listener");

        Context context = requireContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams") View view = layoutInflater.inflate(2131492931, null);

        inputLayout = view.findViewById(ru.bellevio.android.iptv.common.R.id.pin_input_layout);
        messageView = view.findViewById(R.id.message);
        pinField = view.findViewById(ru.bellevio.android.iptv.common.R.id.pin_text);

        boolean textMode = isTextMode();
        if (textMode)
            pinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        int titleRes;
        int messageRes;
        // Creation mode picks texts for the first or the confirming entry, while verify mode shows
        // a title and no message; every choice also depends on text mode.
        if (modes.contains(PinCodeMode.INIT_PIN_CODE)) {
            if (firstPin != null) {
                titleRes = textMode ? 2131755174 : 2131755176;
                messageRes = textMode ? 2131755173 : 2131755175;

            } else {
                titleRes = textMode ? 2131755478 : 2131755480;
                messageRes = textMode ? 2131755477 : 2131755479;
            }
        } else {
            titleRes = textMode ? 2131755235 : 2131755236;
            messageRes = 0;
        }

        int message = messageRes != 0 ? messageRes : 0;
        String messageStr = message != 0 ? context.getString(message) : null;
        messageView.setText(messageStr);
        messageView.setVisibility(message != 0 ? View.VISIBLE : View.GONE);

        return new AlertDialog
                .Builder(context)
                .setTitle(context.getString(titleRes))
                .setView(view)
                .setPositiveButton(2131755075, NoOpClickListener.INSTANCE)
                .setNegativeButton(2131755069, new NegativeButtonListener(this))
                .setOnCancelListener(new CancelDialogListener(this))
                .create();

    }

    @Override
    public void onResume() {
        super.onResume();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Redone on each resume so the positive button keeps the handler that leaves the
            // dialog open on a wrong entry.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this::onPositiveClick);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved only on the confirmation step; onCreateDialog reads it back.
        if (firstPin != null)
            outState.putString("confirmPinCode", firstPin);
        super.onSaveInstanceState(outState);
    }

    private void focusPinField() {
        Context ctx = getContext();
        if (ctx == null)
            return;

        pinField.requestFocus();

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showError(@StringRes int messageId) {
        Context ctx = getContext();
        if (ctx == null)
            return;

        inputLayout.setError(ctx.getString(messageId));
        // Selecting the text lets the next entry replace the wrong one.
        pinField.selectAll();
        focusPinField();
    }

    private boolean validateInput() {
        String pin = pinField.getText().toString();

        // Verify mode checks against the stored PIN; creation mode only needs 4 or more
        // characters, so 123 is rejected and 1234 passes.
        if (!modes.contains(PinCodeMode.INIT_PIN_CODE) && !createSettings().checkPin(pin)) {
            showError(isTextMode() ? 2131755191 : 2131755192);
            return false;
        }

        if (modes.contains(PinCodeMode.INIT_PIN_CODE) && pin.length() < 4) {
            showError(isTextMode() ? 2131755194 : 2131755195);
            return false;
        }

        // An empty error string clears the error left by an earlier failed attempt.
        inputLayout.setError("");
        return true;
    }

    public void onPositiveClick(View view) {
        // In creation mode the first valid press stores the entry and switches to the confirmation
        // texts; the second press saves the PIN only if it matches, then closes the dialog and
        // reports success.
        if (modes.contains(PinCodeMode.INIT_PIN_CODE)) {
            String pin = pinField.getText().toString();
            Context ctx = getContext();
            if (ctx != null) {
                if (firstPin != null) {
                    if (firstPin.equals(pin)) {
                        // The settings' onLockChanged runs before the dialog closes and before the
                        // listener is told.
                        createSettings().onLockChanged(ctx, firstPin);

                        Dialog dialog = getDialog();
                        if (dialog != null)
                            dialog.dismiss();

                        ctx = getContext();
                        if (ctx != null)
                            listener.onPinVerified(ctx, ctx);
                    } else {
                        // A mismatch keeps the first entry, so the user retries the confirmation,
                        // not the first entry.
                        showError(isTextMode() ? 2131755193 : 2131755196);
                    }
                } else if (validateInput()) {
                    getDialog().setTitle(ctx.getString(isTextMode() ? 2131755174 : 2131755176));
                    String message = ctx.getString(isTextMode() ? 2131755173 : 2131755175);
                    messageView.setText(message);
                    messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
                    firstPin = pin;
                    pinField.getText().clear();
                    focusPinField();
                }
            }

        } else if (validateInput()) {
            // Verify mode closes and reports success only after the entered PIN passes the check.
            Dialog dialog = getDialog();
            if (dialog != null)
                dialog.dismiss();
            Context ctx = getContext();
            if (ctx != null)
                listener.onPinVerified(ctx, ctx);
        }
    }

    @Override
    @Nullable
    public Context getContext() {
        Context ctx = attachedContext;
        return ctx == null ? super.getContext() : ctx;
    }

    @Nullable
    @Override
    public Dialog getDialog() {
        // Returns the dialog made by show() when there is one, otherwise the fragment-managed one.
        Dialog dialog = activeDialog;
        return dialog == null ? super.getDialog() : dialog;
    }
}
