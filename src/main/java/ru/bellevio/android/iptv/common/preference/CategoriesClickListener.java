/*
 * Forwards a click on the locked categories entry to
 * ParentControlPreferenceActivity.onCategoriesClicked and reports the click as handled by always
 * returning true.
 */
package ru.bellevio.android.iptv.common.preference;

import android.preference.Preference;

public final class CategoriesClickListener implements Preference.OnPreferenceClickListener {

    public final ParentControlPreferenceActivity activity;

    public CategoriesClickListener(ParentControlPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        activity.onCategoriesClicked(preference);
        return true;
    }
}
