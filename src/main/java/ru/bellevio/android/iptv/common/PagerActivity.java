package ru.bellevio.android.iptv.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.bellevio.android.iptv.common.dialog.DeferredDialogManager;

/**
 * Base of the channels screen: toolbar, tabs, a pager of pages and a message panel over them, in
 * the layout the application names.
 */
public abstract class PagerActivity extends IptvBaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerProgress pagerProgress;
    private ProgressBar loadingView;
    private DeferredDialogManager dialogManager;
    private boolean loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogManager = new DeferredDialogManager(getSupportFragmentManager());
        setContentView(IptvApplication.fromActivity(this).getChannelsLayoutId());
        setupViews(savedInstanceState);
        onCreateContent(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Finds the views; subclasses add theirs after calling super.
     */
    protected void setupViews(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        pagerProgress = new PagerProgress(findViewById(R.id.pager_progress));

        // The loading spinner sits at the end of the toolbar, so pages stay visible while loading.
        loadingView = new ProgressBar(this);
        loadingView.setIndeterminate(true);
        loadingView.setVisibility(View.GONE);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        toolbar.addView(loadingView, new Toolbar.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * Fills the pages; called once the views are set up.
     */
    protected void onCreateContent(Bundle savedInstanceState) {
    }

    /**
     * Reloads what the pages show.
     */
    public void refreshData() {
        refreshPages();
    }

    protected abstract void refreshPages();

    protected abstract boolean canShowCurrentPage();

    /**
     * Click on the message panel.
     */
    public void onViewClicked(View view) {
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public boolean isLoading() {
        return loading;
    }

    protected boolean isOptionsMenuEnabled() {
        return true;
    }

    public PagerProgress getPagerProgress() {
        return pagerProgress;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public DeferredDialogManager getDialogManager() {
        return dialogManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A page that can't show here (e.g. the categories page after a layout change) gives way
        // to the first page.
        if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 0 && !canShowCurrentPage()) {
            viewPager.setCurrentItem(0, false);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        dialogManager.resume();
    }

    @Override
    protected void onPause() {
        dialogManager.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The pages are rebuilt in the new view mode.
        if ("channels_view_mode".equals(key)) {
            refreshPages();
        }
    }
}
