package ru.bellevio.android.iptv.common.app;

import static org.junit.Assert.assertEquals;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.PLAYLIST;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.open;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.page;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.rows;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.tabs;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.waitUntil;

import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.bellevio.android.iptv.common.R;

@RunWith(RobolectricTestRunner.class)
public class ChannelsScreenTest {

    @Test
    public void pagesAndCategoriesWithCounts() throws Exception {
        ChannelsActivity activity = open("list.m3u", PLAYLIST, 3);
        assertEquals(Arrays.asList("Favorites", "All channels", "Categories"), tabs(activity));
        assertEquals(Arrays.asList("Gamma News", "Alpha News", "Beta Sport"), rows(page(activity, 1)));

        activity.getViewPager().setCurrentItem(2);
        Fragment categories = page(activity, 2);
        waitUntil(() -> rows(categories).equals(Arrays.asList("News 2 channels", "Sport 1 channel")));

        // Choosing a category lists its channels over the pages.
        RecyclerView list = categories.getView().findViewById(R.id.list);
        list.getChildAt(0).performClick();
        waitUntil(() -> rows(activity.getSupportFragmentManager().findFragmentById(R.id.category_channels))
                .equals(Arrays.asList("Gamma News", "Alpha News")));
    }

    @Test
    public void categoriesAsTabs() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("categories_appearance", "categories_as_tabs").commit();
        ChannelsActivity activity = open("tabs.m3u", PLAYLIST, 3);
        waitUntil(() -> tabs(activity).equals(Arrays.asList("Favorites", "All channels", "News", "Sport")));
        activity.getViewPager().setCurrentItem(3);
        waitUntil(() -> rows(page(activity, 3)).equals(Arrays.asList("Beta Sport")));
    }
}
