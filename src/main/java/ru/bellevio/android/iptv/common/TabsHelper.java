package ru.bellevio.android.iptv.common;

import androidx.viewpager.widget.ViewPager;

/**
 * Runs once the category tabs exist, so the last category can be selected among them.
 */
class TabsHelper implements Runnable {

    private final AbstractChannelsActivity activity;
    private final ViewPager viewPager;

    TabsHelper(AbstractChannelsActivity activity, ViewPager viewPager) {
        this.activity = activity;
        this.viewPager = viewPager;
    }

    @Override
    public void run() {
        activity.onPagerReady(viewPager);
    }
}
