/*
 * Builds the About dialog from AppInfo: the version line and a clickable licenses line go into a
 * padded TextView under the app icon and label.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.util.AppInfo;

/**
 * App name, icon and version, with a link to the open-source licenses.
 */
public class AboutFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppInfo info = new AppInfo(requireContext());

        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.about_version, info.getVersionName()));
        text.append("\n\n");
        // start marks where the licenses text begins, so the span covers that text alone and not
        // the version line.
        int start = text.length();
        text.append(getString(R.string.opensource_licenses));
        text.setSpan(new LicensesSpan(this), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView view = new TextView(requireContext());
        // 24 dp in pixels: at density 2.0 the padding is 48 px; the bottom is 0 because the button
        // bar follows.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, 0);
        view.setText(text);
        // Without LinkMovementMethod the TextView would not pass taps on to the span.
        view.setMovementMethod(LinkMovementMethod.getInstance());

        return new AlertDialog.Builder(requireActivity())
                .setIcon(info.getIcon())
                .setTitle(info.getLabel())
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
