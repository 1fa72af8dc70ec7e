/*
 * Routes a PreferenceActivity's content, menu, title and lifecycle calls through an
 * AppCompatDelegate so the screen gets an AppCompat action bar. attachBaseContext first wraps the
 * context with ConfigurationUtil. onCreate then applies the theme and installs the delegate's view
 * factory before the platform onCreate can inflate anything. Each later lifecycle hook forwards to
 * the delegate after the platform call. The delegate is made on first use by getDelegate and kept
 * for the activity's life.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import ru.bellevio.android.iptv.common.util.ConfigurationUtil;
import ru.bellevio.android.iptv.common.util.ThemeUtils;

/**
 * A PreferenceActivity with an AppCompat action bar, in the app's theme and language.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens before the activity is created, so every resource lookup of this screen
        // goes through the wrapped context.
        super.attachBaseContext(ConfigurationUtil.wrapContext(newBase, newBase.getResources().getConfiguration()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be in place before the delegate installs its view factory, and that
        // factory must be installed before super.onCreate, or views inflated there miss AppCompat
        // styling.
        ThemeUtils.applyTheme(this);
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Null when the theme gives no action bar and no toolbar has been set; then no Up button
        // is shown.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
        // The Up button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the AppCompat action bar's title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Sent to the delegate, so the AppCompat action bar rebuilds its menu rather than the
        // platform one.
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Created on first call with no callback; onCreate calls it early, so later hooks reuse the
     * same delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
