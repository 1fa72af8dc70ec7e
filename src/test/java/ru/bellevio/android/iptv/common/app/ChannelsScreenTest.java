package ru.bellevio.android.iptv.common.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.PLAYLIST;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.open;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.page;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.rows;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.tabs;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.waitUntil;

import android.preference.PreferenceManager;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.bellevio.android.iptv.common.ChannelsListFragment;
import ru.bellevio.android.iptv.common.ChannelsPosterFragment;
import ru.bellevio.android.iptv.common.ChannelsTilesFragment;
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

    @Test
    public void viewModesAndSortOrders() throws Exception {
        ChannelsActivity activity = open("modes.m3u", PLAYLIST, 3);
        Class<?>[] pages = {ChannelsListFragment.class, ChannelsTilesFragment.class, ChannelsPosterFragment.class};
        for (int mode = 0; mode < pages.length; mode++) {
            shadowOf(activity).clickMenuItem(110 + mode);
            Class<?> expected = pages[mode];
            waitUntil(() -> expected.isInstance(page(activity, 1)) && rows(page(activity, 1)).size() == 3);
        }

        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name);
        waitUntil(() -> rows(page(activity, 1)).equals(Arrays.asList("Alpha News", "Beta Sport", "Gamma News")));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_url);
        waitUntil(() -> rows(page(activity, 1)).equals(Arrays.asList("Gamma News", "Beta Sport", "Alpha News")));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_number);
        waitUntil(() -> rows(page(activity, 1)).equals(Arrays.asList("Gamma News", "Alpha News", "Beta Sport")));
    }

    @Test
    public void filterByName() throws Exception {
        ChannelsActivity activity = open("filter.m3u", PLAYLIST, 3);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(100).getActionView();
        search.setQuery("alp", false);
        waitUntil(() -> rows(page(activity, 1)).equals(Arrays.asList("Alpha News")));
        search.setQuery("", false);
        waitUntil(() -> rows(page(activity, 1)).size() == 3);
    }
}
