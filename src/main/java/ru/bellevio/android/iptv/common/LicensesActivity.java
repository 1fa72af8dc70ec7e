/*
 * Shows the open source licenses page bundled in the app's assets in a WebView. The Up arrow is
 * enabled, and IptvBaseActivity handles it by finishing.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

public class LicensesActivity extends IptvBaseActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        setTitle(getResources().getString(R.string.opensource_licenses));
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/open_source_licenses.html");

        final ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);
    }

}
