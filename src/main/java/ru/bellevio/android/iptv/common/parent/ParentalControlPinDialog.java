/*
 * Builds a PIN dialog whose PIN is checked against and saved to the parental-control settings;
 * initPinCode selects creation mode, otherwise the dialog only verifies an existing PIN.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

import java.util.EnumSet;

import ru.bellevio.android.iptv.common.util.LockSettings;

public class ParentalControlPinDialog extends PinCodeDialogFragment {
    public static PinCodeDialogFragment createDialog(PinCodeHelper.PinCodeDialogListener listener, Context context, boolean initPinCode) {
        final EnumSet<PinCodeMode> flags = initPinCode ?
                EnumSet.of(PinCodeMode.INIT_PIN_CODE) : EnumSet.noneOf(PinCodeMode.class);
        return newInstance(listener, context, new ParentalControlPinDialog(), flags);
    }

    @Override
    protected LockSettings createSettings() {
        return new ParentalControlPrefs(getContext());
    }
}
