/*
 * A confirmation dialog preference. On a positive close, it runs the pending tasks of a new
 * DatabaseWriter for the current context and then shows a long toast with the
 * delete_icons_complete message.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;

public class ClearCustomIconsPreference extends DialogPreference {

    public ClearCustomIconsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resource 0 leaves no widget beside the preference.
        setWidgetLayoutResource(0);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // A negative close does nothing, and a null context also skips both the database work and
        // the toast.
        if (positiveResult) {
            Context context = getContext();
            if (context != null) {
                new DatabaseWriter(context).runPendingTasks();

                CommonUtils.showToast(context,
                        R.string.delete_icons_complete, Toast.LENGTH_LONG);
            }
        }
    }
}
