/*
 * Shows the parental control preference screen from a resource supplied by IptvApplication and
 * manages the locked categories dialog. A click on the categories entry checks
 * ParentalLockSettings. Without access, it shows the PIN dialog with this activity as the
 * listener, and onPinVerified then opens the categories dialog. The title of the PIN entry is
 * rebound on create and whenever parental_control_pin_code changes. Whether the categories dialog
 * is showing is saved in the instance state, and the dialog is reopened on recreate.
 */
package ru.bellevio.android.iptv.common.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.parent.ParentalControlPinDialog;
import ru.bellevio.android.iptv.common.parent.ParentalLockSettings;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.util.LockSettings;
import ru.bellevio.android.iptv.common.widget.ParentalControlDialogFragment;

public class ParentControlPreferenceActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, PinCodeHelper.PinCodeDialogListener {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ParentControlPreferenceActivity[] newArray(int size) {
            return new ParentControlPreferenceActivity[size];
        }

        public ParentControlPreferenceActivity createFromParcel(Parcel source) {
            return null;
        }
    };

    /**
     * The last dialog created by showCategoriesDialog, or null until one is shown. It is used to
     * dismiss the dialog on detach and to record whether it is showing.
     */
    private ParentalControlDialogFragment categoriesDialog;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.parental_control);
        int id = ((IptvApplication)getApplication()).getParentalControlPreferencesResource();
        addPreferencesFromResource(id);

        Preference pinPreference = getPreferenceScreen()
                .findPreference("parental_control_change_pin");
        PinCodeHelper.bindParentalTitle(pinPreference);

        Preference parentalCategories = getPreferenceScreen()
                .findPreference("parental_control_locked_categories");
        // A separate fragment used only to check for playlists; the entry is disabled when the
        // list is empty.
        ParentalControlDialogFragment selector =
                new ParentalControlDialogFragment(this);
        parentalCategories.setEnabled(!selector.isPlaylistListEmpty());
        parentalCategories.setOnPreferenceClickListener(new CategoriesClickListener(this));

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        // Reopens the dialog when onSaveInstanceState recorded it as showing, without asking for
        // the PIN again.
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean("categories_dialog_show")) {
            showCategoriesDialog();
        }
    }

    /**
     * Always returns true, whether the PIN dialog or the categories dialog ends up shown.
     */
    public boolean onCategoriesClicked(Preference preference) {
        Context context = preference.getContext();
        LockSettings settings = ParentalLockSettings.parentalControl(context);
        if (!settings.isAccessGranted()) {
            ParentalControlPinDialog.createDialog(this, context, true).show();
        } else {
            showCategoriesDialog();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dismisses a dialog still held when the window detaches.
        if (categoriesDialog != null) {
            categoriesDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (categoriesDialog != null) {
            Dialog dialog = categoriesDialog.getDialog();
            // The flag is written only when the dialog exists and is showing, so a missing key
            // reads as false in onCreate.
            if (dialog != null && dialog.isShowing()) {
                outState.putBoolean("categories_dialog_show", true);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("parental_control_pin_code".equals(key)) {
            Preference pinPreference = getPreferenceScreen()
                    .findPreference("parental_control_change_pin");
            PinCodeHelper.bindParentalTitle(pinPreference);
        }
    }

    private void showCategoriesDialog() {
        // Each call builds a new fragment and replaces the reference, so only the latest dialog is
        // tracked.
        categoriesDialog = new ParentalControlDialogFragment(this);
        categoriesDialog.showDialog();
    }

    @Override
    public void onPinVerified(Object requestCode, Context context) {
        // Both requestCode and context are ignored, so any verified PIN opens the categories
        // dialog.
        showCategoriesDialog();
    }

    @Override
    public void onPinDenied(Object requestCode) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
