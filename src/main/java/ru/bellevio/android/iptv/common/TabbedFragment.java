/*
 * Base fragment showing a toolbar over tabs and a view pager, along with an optional panel, a
 * loading indicator and a subtitle. onCreateView installs the toolbar as the activity's action bar
 * and remembers its layout scroll flags. setPanelVisible and setLoadingVisible each hide the tabs
 * and pager while their view shows, and clear the toolbar's scroll flags, then restore both
 * through updateScrollFlags when hidden.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import ru.bellevio.android.iptv.common.util.AppPreferences;

public class TabbedFragment extends Fragment {

    private Toolbar toolbar;

    private boolean panelVisible;
    private TextView subtitleView;
    private View panelView;

    private boolean loading;
    private View loadingView;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Toolbar scroll flags from the layout, kept so that updateScrollFlags can put them back after
     * clearing them to 0.
     */
    private int scrollFlags;

    protected final TabLayout getTabLayout() {
        return tabLayout;
    }

    protected final ViewPager getViewPager() {
        return viewPager;
    }

    protected final void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    protected void setPanelVisible(boolean panelVisible) {
        // Acts only on a real change, so repeated calls with the same value leave the views as
        // they are.
        if (this.panelVisible != panelVisible) {
            this.panelVisible = panelVisible;

            // Hide the tabs and pin the toolbar while the panel is shown
            updateScrollFlags(!panelVisible);

            panelView.setVisibility(panelVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tabbed_fragment, container, false);

        // The host must be an AppCompatActivity for this cast and the action bar setup.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        toolbar = rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        scrollFlags = params.getScrollFlags();

        tabLayout = rootView.findViewById(R.id.tabLayout);
        viewPager = rootView.findViewById(R.id.viewPager);

        loadingView = rootView.findViewById(R.id.loading_panel);
        subtitleView = rootView.findViewById(R.id.subtitle);
        panelView = rootView.findViewById(R.id.panel);

        return rootView;
    }

    protected final void setLoadingVisible(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;

            // Hide the tabs and pin the toolbar while loading
            updateScrollFlags(!loading);

            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    protected void updateScrollFlags(boolean set) {
        // Skipped when the fragment has no context, because the preference lookup needs one.
        Context context = getContext();
        if (context == null)
            return;

        viewPager.setVisibility(set ? View.VISIBLE : View.GONE);
        tabLayout.setVisibility(set ? View.VISIBLE : View.GONE);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // The saved flags come back only when the tabs are shown, the pager is in touch mode and
        // toolbar scrolling is allowed in the preferences; otherwise 0 pins the toolbar.
        params.setScrollFlags(set && viewPager.isInTouchMode() && !AppPreferences.getInstance(context).isToolbarScrollDisabled()
                        ? scrollFlags : 0);
    }
}
