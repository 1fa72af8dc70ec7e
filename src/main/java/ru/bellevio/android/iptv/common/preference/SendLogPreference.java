/*
 * A preference that, when clicked, reads the logcat output and passes it to
 * CommonUtils.sendLogReport. An IOException from either call shows a long toast instead of
 * propagating.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.IOException;

import ru.bellevio.android.iptv.common.CommonUtils;

public class SendLogPreference extends Preference {

    public SendLogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        try {
            CommonUtils.sendLogReport(CommonUtils.readLogcat(), getContext());
        } catch (IOException e) {
            Toast.makeText(getContext(), "Can't obtain logs", Toast.LENGTH_LONG).show();
        }
    }
}
