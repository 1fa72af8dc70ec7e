package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

/**
 * Screen made of one fragment, which gets the launching Intent as its arguments: extras as they
 * are, data under "_uri" and action under "_action" (CommonUtils.bundleToIntent reads them back).
 */
public abstract class BaseSinglePaneActivity extends IptvBaseActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            fragment.setArguments(intentToArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "single_pane")
                    .commit();
        }
    }

    static Bundle intentToArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }
        if (intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }
        arguments.putString("_action", intent.getAction());
        return arguments;
    }
}
