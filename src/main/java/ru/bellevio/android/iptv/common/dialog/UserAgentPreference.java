/*
 * Resettable text preference whose reset value is the user agent held by AppPreferences at
 * construction, replacing the XML defaultValue attribute.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.content.Context;
import android.util.AttributeSet;

import ru.bellevio.android.iptv.common.util.AppPreferences;

public class UserAgentPreference extends EditTextWithResetPreference {
    public UserAgentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getDefaultValue(Context context, AttributeSet ats) {
        return AppPreferences.getInstance(context).getUserAgent();
    }
}
