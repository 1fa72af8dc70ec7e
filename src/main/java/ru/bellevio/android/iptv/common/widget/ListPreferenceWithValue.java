/*
 * List preference whose summary shows the label of the currently selected entry, refreshed both
 * when the view binds and whenever a value is set.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import ru.bellevio.android.iptv.common.logging.AppLogger;

public class ListPreferenceWithValue extends ListPreference {

    public ListPreferenceWithValue(Context context) {
        super(context);
    }

    public ListPreferenceWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps the stored value to its entry label; a value absent from the entry values
     * (findIndexOfValue gives -1) is logged as an "error_pref_value" event with the value
     * attached, and the first entry is shown instead.
     */
    private CharSequence getCurrentEntry() {
        String value = getValue();
        int index = findIndexOfValue(value);
        if (index == -1) {
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            AppLogger.getInstance().logEventWithBundle("error_pref_value", bundle);
            index = 0;
        }

        return getEntries()[index];
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        setSummary(getCurrentEntry());
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getCurrentEntry());
    }
}
