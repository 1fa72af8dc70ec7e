/*
 * Decides whether a change to a lock needs the PIN before the listener may apply it.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.ActivityHost;
import ru.bellevio.android.iptv.common.util.LockSettings;

public class ParentalControlGate {
    protected final ActivityHost host;
    protected final Context context;

    public ParentalControlGate(ActivityHost activity, Context context, Fragment fragment) {
        this.host = activity;
        this.context = context;
    }

    /**
     * With a PIN set, asking for the current state does nothing, turning the lock off needs the
     * PIN, and turning it on calls the listener at once. Without a PIN the dialog opens in
     * creation mode whatever createPin is.
     */
    public void requestChange(LockSettings lockSettings, boolean newState, PinCodeHelper.PinCodeDialogListener listener, boolean createPin) {
        if (lockSettings.isPinSet()) {
            if (lockSettings.isEnabled() == newState) {
                return;
            }

            if (lockSettings.isEnabled()) {
                host.getDialogManager().show(ParentalControlPinDialog.createDialog(listener, context, createPin));
                return;
            }

            listener.onPinVerified(host, context);
        } else {
            host.getDialogManager().show(ParentalControlPinDialog.createDialog(listener, context, true));
        }
    }
}
