/*
 * Clickable text span that, when tapped, starts the licenses activity from the AboutFragment it
 * was built with.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import ru.bellevio.android.iptv.common.LicensesActivity;

/**
 * Simple clickable span opening licenses activity.
 */
class LicensesSpan extends ClickableSpan {

    final AboutFragment fragment;

    LicensesSpan(AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // getActivity() is null once the fragment is detached, so clicks are expected only while
        // it is attached.
        Intent intent = new Intent(fragment.getActivity(), LicensesActivity.class);
        fragment.startActivity(intent);
    }
}
