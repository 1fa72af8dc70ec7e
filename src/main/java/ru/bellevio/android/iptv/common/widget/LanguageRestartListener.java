/*
 * Confirm-button handler for a language change: it stores the chosen language under the "language"
 * key in default shared preferences, then relaunches the app's launch activity as a fresh task and
 * ends the process so the new language applies from start.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

class LanguageRestartListener implements DialogInterface.OnClickListener {
    final LocalePicker picker;
    final Context context;
    final String language;

    LanguageRestartListener(LocalePicker picker, Context context, String language) {
        this.picker = picker;
        this.context = context;
        this.language = language;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // commit writes synchronously, so the value is saved before System.exit below ends the
        // process, where an asynchronous apply could be lost.
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit().putString("language", language)
                .commit();

        Intent intent = Intent.makeRestartActivityTask(
                context.getPackageManager().getLaunchIntentForPackage(
                        context.getPackageName()).getComponent());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ru.bellevio.android.iptv.internalLaunch", Boolean.TRUE);
        context.startActivity(intent);
        System.exit(0);
    }
}
