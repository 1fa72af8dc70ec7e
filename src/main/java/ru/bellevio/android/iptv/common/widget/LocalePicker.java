/*
 * Language preference that never stores a pick directly: choosing a language different from the
 * saved one opens a non-cancelable confirmation dialog, whose positive button hands the choice to
 * LanguageRestartListener to save it and restart, and whose negative button goes to
 * CancelLanguageChangeListener.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import ru.bellevio.android.iptv.common.util.ConfigurationUtil;

public class LocalePicker extends ListPreferenceWithValue {

    public static final int DEFAULT_INDEX = 0;
    private OnPreferenceChangeListener changeListener;

    public LocalePicker(Context context) {
        this(context, null);
    }

    public LocalePicker(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Entries given in XML take precedence; only when there are none are display names built
        // from the entry values through ConfigurationUtil.
        if (getEntries() == null || getEntries().length == 0)
            setEntries(ConfigurationUtil.getLanguageNames(context, getEntryValues()));

        // Matches the fallback "default" used when reading the saved language below.
        setDefaultValue("default");

        changeListener = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                final String newLocale = newValue.toString();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (!newLocale.equals(prefs.getString("language", "default"))) {

                    Context dialogContext = LocalePicker.this.getContext();
                    AlertDialog.Builder builder = new AlertDialog
                            .Builder(dialogContext).setMessage(2131755407)
                            .setCancelable(false)
                            .setPositiveButton(2131755075, new LanguageRestartListener(LocalePicker.this, dialogContext, newLocale))
                            .setNegativeButton(2131755069, new CancelLanguageChangeListener(LocalePicker.this));

                    builder.create().show();
                }
                // Returning false keeps the preference from saving newValue itself, so the
                // language is stored only if the dialog is confirmed.
                return false;
            }
        };
        setOnPreferenceChangeListener(changeListener);
    }
}
