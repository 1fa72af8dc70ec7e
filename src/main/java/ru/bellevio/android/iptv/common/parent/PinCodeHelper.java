/*
 * Wires PIN checks into preference screens and holds the listener type shared by the PIN dialogs.
 * A locker set as a preference's click listener swallows the first click, shows a PIN dialog with
 * itself as the listener, and on success replays the click on the screen's list so the preference
 * runs its normal action. The listener interface is Parcelable because the dialogs store their
 * listener in fragment arguments. EMPTY_LISTENER serves callers that only need the dialog, such as
 * the title preference that opens PIN creation.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import ru.bellevio.android.iptv.common.preference.AccessControlLock;
import ru.bellevio.android.iptv.common.preference.AccessControlPinDialog;

public final class PinCodeHelper {

    /**
     * Both methods are called by the PIN dialog with its context as the parent.
     */
    public interface PinCodeDialogListener extends Parcelable {
        void onPinVerified(Object parent, Context context);

        void onPinDenied(Object parent);
    }

    public static void applyAccessControl(PreferenceActivity activity, Preference accessControlPreference, boolean instantOn) {
        if (accessControlPreference == null)
            return;

        // A null listener is installed when instantOn is false or no access-control PIN exists, so
        // clicks then go straight through.
        accessControlPreference.setOnPreferenceClickListener(
                instantOn && AccessControlLock.of(activity).isPinSet() ? new AccessControlPreferenceLocker(activity) : null);
    }

    private static abstract class PreferenceLocker implements Preference.OnPreferenceClickListener, PinCodeDialogListener {
        private final PreferenceActivity preferenceActivity;
        private Preference preferenceToClick;
        /**
         * Set just before the click is replayed; the replayed click sees it, clears it and returns
         * false so the preference handles that one click normally.
         */
        private boolean unlocked;

        protected abstract void showPinDialog(PinCodeDialogListener listener, Context context, boolean confirm);

        public PreferenceLocker(PreferenceActivity preferenceActivity) {
            this.preferenceActivity = preferenceActivity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (unlocked) {
                unlocked = false;
                return false;
            }

            // Remembered so a verified PIN can replay the click on this exact preference.
            preferenceToClick = preference;

            showPinDialog(PreferenceLocker.this, preferenceActivity, false);
            return true;
        }

        @Override
        public void onPinVerified(final Object parent, final Context context) {
            // The replay clicks the preference's row; inside categories its order is not its
            // position in the list view.
            unlocked = true;
            ListView list = ((PreferenceActivity) parent).getListView();
            for (int position = 0; position < list.getCount(); position++)
                if (list.getItemAtPosition(position) == preferenceToClick)
                    list.performItemClick(null, position, 0);
        }

        /**
         * A denied PIN leaves the click swallowed and the preference untouched.
         */
        @Override
        public void onPinDenied(final Object parent) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) { }

        public static final Creator CREATOR = new Creator() {
            public PreferenceLocker createFromParcel(Parcel in) {
                throw new UnsupportedOperationException();
            }

            public PreferenceLocker[] newArray(int size) {
                return new PreferenceLocker[size];
            }
        };
    }

    static class EmptyListener implements PinCodeDialogListener {
        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) { }

        public static final Creator CREATOR = new Creator() {
            @Override
            public EmptyListener createFromParcel(Parcel source) {
                // Unparcelling returns the shared instance, so it never creates a second one.
                return EMPTY_LISTENER;
            }

            @Override
            public EmptyListener[] newArray(int size) {
                return new EmptyListener[size];
            }
        };

        private EmptyListener() {
        }

        @Override
        public void onPinVerified(Object parent, Context context) {
        }

        @Override
        public void onPinDenied(Object parent) {
        }
    }

    private static class AccessControlPreferenceLocker extends PreferenceLocker {

        public AccessControlPreferenceLocker(PreferenceActivity preferenceActivity) {
            super(preferenceActivity);
        }

        @Override
        protected void showPinDialog(PinCodeDialogListener listener, Context context, boolean confirm) {
            // Shows the access-control PIN dialog; confirm selects creation mode only when true,
            // and lockers always pass false.
            AccessControlPinDialog.createDialog(listener, context, confirm).show();
        }

        public static final Creator CREATOR = new Creator() {
            public AccessControlPreferenceLocker createFromParcel(Parcel in) {
                throw new UnsupportedOperationException();
            }

            public AccessControlPreferenceLocker[] newArray(int size) {
                return new AccessControlPreferenceLocker[size];
            }
        };
    }

    private static class ParentalControlPreferenceLocker extends PreferenceLocker {

        public ParentalControlPreferenceLocker(PreferenceActivity preferenceActivity) {
            super(preferenceActivity);
        }

        @Override
        protected void showPinDialog(PinCodeDialogListener listener, Context context, boolean confirm) {
            // Same as the access-control locker, but with the parental-control dialog, so the
            // parental-control PIN is checked.
            ParentalControlPinDialog.createDialog(listener, context, confirm).show();
        }

        public static final Creator CREATOR = new Creator() {
            public ParentalControlPreferenceLocker createFromParcel(Parcel in) {
                throw new UnsupportedOperationException();
            }

            public ParentalControlPreferenceLocker[] newArray(int size) {
                return new ParentalControlPreferenceLocker[size];
            }
        };
    }

    public static final EmptyListener EMPTY_LISTENER = new EmptyListener();

    public static void bindParentalTitle(Preference parentalControl) {
        Context context = parentalControl.getContext();
        // The title depends on whether a parental PIN already exists.
        parentalControl.setTitle(context.getString(new ParentalControlPrefs(context).isPinSet() ?
                2131755409 : 2131755480));

        parentalControl.setOnPreferenceClickListener(ParentalControlClickListener.INSTANCE);
    }

    public static void applyParentalControl(PreferenceActivity activity, Preference preference) {
        // Locks the preference behind the parental PIN only when one is set; otherwise its click
        // listener is cleared.
        preference.setOnPreferenceClickListener(new ParentalControlPrefs(activity).isPinSet() ?
                new ParentalControlPreferenceLocker(activity) : null);
    }
}
