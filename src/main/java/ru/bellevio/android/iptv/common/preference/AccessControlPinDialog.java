/*
 * A PIN dialog fragment backed by AccessControlLock settings. createDialog builds the fragment,
 * passes it with the listener and modes to PinCodeDialogFragment.newInstance, and returns it for
 * the caller to show.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;

import java.util.EnumSet;

import ru.bellevio.android.iptv.common.parent.PinCodeDialogFragment;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.util.LockSettings;

public class AccessControlPinDialog extends PinCodeDialogFragment{

    public static PinCodeDialogFragment createDialog(PinCodeHelper.PinCodeDialogListener listener,
                                                     Context context, boolean hasInitDialog) {
        // hasInitDialog true gives {INIT_PIN_CODE, TEXT_PASSWORD}; false gives only TEXT_PASSWORD.
        EnumSet<PinCodeDialogFragment.PinCodeMode> modes = hasInitDialog ?
                EnumSet.of(PinCodeDialogFragment.PinCodeMode.INIT_PIN_CODE,
                        PinCodeDialogFragment.PinCodeMode.TEXT_PASSWORD)
                : EnumSet.of(PinCodeDialogFragment.PinCodeMode.TEXT_PASSWORD);

        PinCodeDialogFragment pinDialog = new AccessControlPinDialog();
        // The instance passed in is the one returned, so the result of newInstance is not used.
        PinCodeDialogFragment.newInstance(listener, context, pinDialog, modes);

        return pinDialog;
    }

    @Override
    protected LockSettings createSettings() {
        return AccessControlLock.of(getContext());
    }
}
