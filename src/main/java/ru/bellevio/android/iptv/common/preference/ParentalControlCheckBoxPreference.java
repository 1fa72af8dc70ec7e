/*
 * A check box preference that only toggles when parental control is unlocked. onClick checks
 * ParentalLockSettings.parentalControl. Without access, it shows the parental PIN dialog with this
 * preference as the listener, and onPinVerified then runs the normal check box click. A denied PIN
 * leaves the value as it was.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import ru.bellevio.android.iptv.common.parent.ParentalControlPinDialog;
import ru.bellevio.android.iptv.common.parent.ParentalLockSettings;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.util.LockSettings;

/**
 * Parental control extension of check box preference.
 */
public class ParentalControlCheckBoxPreference extends CheckBoxPreference implements PinCodeHelper.PinCodeDialogListener {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ParentalControlCheckBoxPreference[] newArray(int size) {
            return new ParentalControlCheckBoxPreference[size];
        }

        public ParentalControlCheckBoxPreference createFromParcel(Parcel source) {
            return null;
        }
    };

    public ParentalControlCheckBoxPreference(Context context) {
        super(context);
    }

    public ParentalControlCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentalControlCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onPinVerified(Object requestCode, Context context) {
        // Goes straight to CheckBoxPreference.onClick, skipping this class's lock check so the
        // verified click does not open the dialog again.
        ParentalControlCheckBoxPreference.super.onClick();
    }

    @Override
    public void onPinDenied(Object requestCode) {

    }

    @Override
    protected void onClick() {
        Context context = getContext();
        LockSettings settings = ParentalLockSettings.parentalControl(context);
        if (!settings.isAccessGranted()) {
            // A new dialog is created and shown each time the lock blocks a click.
            ParentalControlPinDialog.createDialog(this, context, true).show();
        } else {
            super.onClick();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
