/*
 * Text preference whose edit dialog gets an extra neutral button that puts the stored text back to
 * a default value read once in the constructor.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditTextWithResetPreference extends EditTextPreference {

    private String defaultValue;

    public EditTextWithResetPreference(final Context context, final AttributeSet ats) {
        super(context, ats);

        // getDefaultValue is overridable and called from this constructor, so a subclass override
        // runs before that subclass's own fields are initialized.
        defaultValue = getDefaultValue(context, ats);
        setDefaultValue(defaultValue);
    }

    static void restoreDefault(EditTextWithResetPreference preference) {
        preference.setText(preference.defaultValue);
    }

    protected String getDefaultValue(Context context, AttributeSet ats) {
        // Reads the raw android:defaultValue attribute; a missing attribute becomes an empty
        // string, so reset then clears the text.
        String value = ats.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
        if (value == null)
            value = "";
        return value;
    }

    @Override
     protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setNeutralButton(2131755076, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restoreDefault(EditTextWithResetPreference.this);
            }
        });
    }
}
