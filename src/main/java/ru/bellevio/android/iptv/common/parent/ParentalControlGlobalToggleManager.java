/*
 * Keeps a parental-control switch in some UI in step with the stored parental-control setting and
 * sends user toggles through the PIN gate. Subclasses report the shown state through readState,
 * change it through setState and bracket a resync with applyState(false) and applyState(true). The
 * constructor registers for shared-preference changes, and unregisterListener must be called to
 * stop them. When a PIN is denied, the listener reaches this manager through the
 * ToggleManagerProvider passed as the dialog's parent and resyncs, so the switch returns to the
 * stored value.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.ActivityHost;
import ru.bellevio.android.iptv.common.preference.AccessControlLock;
import ru.bellevio.android.iptv.common.util.LockSettings;

public abstract class ParentalControlGlobalToggleManager extends ParentalControlGate implements SharedPreferences.OnSharedPreferenceChangeListener {

    public ParentalControlGlobalToggleManager(ActivityHost activity, Context context, Fragment fragment) {
        super(activity, context, null);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    protected abstract Boolean readState();

    protected abstract void applyState(boolean visible);

    public void unregisterListener() {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }

    protected final void requestToggle(boolean visible) {
        // createPin is false, but the gate still opens creation mode when no PIN exists yet.
        requestChange(new ParentalControlPrefs(context), visible, new GlobalToggleListener(visible), false);
    }

    public final void toggle() {
        // A null state skips the toggle.
        final Boolean state = readState();
        if (state != null)
            setState(!state);
    }

    protected abstract void setState(boolean enabled);

    protected void syncWithPreferences() {
        final boolean enabled = new ParentalControlPrefs(context).isEnabled();
        final Boolean state = readState();
        // Example: the setting says enabled but the switch shows off, so the switch is set to on
        // between applyState(false) and applyState(true). Matching or null states change nothing.
        if (state != null && state != enabled) {
            applyState(false);
            setState(enabled);
            applyState(true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // These are the PIN and lock-time keys used by ParentalLockSettings, so saving a PIN or
        // changing the lock resyncs the switch.
        if ("parental_control_pin_code".equals(key) || "parental_control_lock_time_view".equals(key)) {
            syncWithPreferences();
        }
    }

    private static class GlobalToggleListener implements PinCodeHelper.PinCodeDialogListener {

        private final boolean enabled;

        public GlobalToggleListener(Parcel in) {
            enabled = in.readInt() != 0;
        }

        public GlobalToggleListener(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void onPinVerified(final Object parent, final Context context) {
            applyToggle(context);
        }

        @Override
        public void onPinDenied(final Object parent) {
            ((ToggleManagerProvider) parent).getToggleManager().syncWithPreferences();
        }

        /**
         * Turning parental control on also turns the access-control lock on if it is off; turning
         * it off leaves that lock as it is.
         */
        public void applyToggle(Context context) {
            LockSettings visibility = new ParentalControlPrefs(context);
            if (enabled) visibility.enable();
            else visibility.disable();
            if (enabled && !AccessControlLock.of(context).isEnabled()) {
                AccessControlLock.of(context).enable();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(enabled ? 1 : 0);
        }

        public static final Creator CREATOR = new Creator() {
            public GlobalToggleListener createFromParcel(Parcel in) {
                return new GlobalToggleListener(in);
            }

            public GlobalToggleListener[] newArray(int size) {
                return new GlobalToggleListener[size];
            }
        };
    }
}
