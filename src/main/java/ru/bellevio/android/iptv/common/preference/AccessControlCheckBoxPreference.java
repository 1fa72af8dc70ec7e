/*
 * A check box preference that only toggles when access control is unlocked. onClick checks
 * AccessControlLock and, if access is not granted, shows the PIN dialog with this preference as
 * the listener. A verified PIN then performs the normal check box click, while a denied PIN leaves
 * the value unchanged.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

/**
 * Access control extension of check box preference.
 */
public class AccessControlCheckBoxPreference extends CheckBoxPreference implements PinCodeHelper.PinCodeDialogListener {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AccessControlCheckBoxPreference[] newArray(int size) {
            return new AccessControlCheckBoxPreference[size];
        }

        public AccessControlCheckBoxPreference createFromParcel(Parcel source) {
            return null;
        }
    };

    public AccessControlCheckBoxPreference(Context context) {
        super(context);
    }

    public AccessControlCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessControlCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onPinVerified(Object requestCode, Context context) {
        // Calls the superclass onClick directly, which bypasses this class's lock check; going
        // through the override would open the dialog again.
        AccessControlCheckBoxPreference.super.onClick();
    }

    @Override
    public void onPinDenied(Object requestCode) {

    }

    @Override
    protected void onClick() {
        Context context = getContext();
        AccessControlLock lock = AccessControlLock.of(context);
        if (!lock.isAccessGranted()) {
            // The true flag adds INIT_PIN_CODE to the dialog modes, as chosen in
            // AccessControlPinDialog.createDialog.
            AccessControlPinDialog.createDialog(this, context, true).show();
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
