/*
 * Exercises the channels screen under Robolectric with a test playlist whose three channels are
 * Gamma News, Alpha News and Beta Sport. The tests cover tabs and category pages, categories shown
 * as tabs, the three view modes, the sort orders and name filtering. They also cover adding and
 * removing favourites through multi-select, drag reordering in manual sort, and setting a channel
 * logo through the image picker. Lists fill in the background, so row checks go through waitUntil
 * instead of a direct assertion. Dragging is driven by calling the ItemTouchHelper callback,
 * reached by reflection.
 */
package ru.bellevio.android.iptv.common.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.PLAYLIST;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.menuWith;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.open;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.page;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.rows;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.tabs;
import static ru.bellevio.android.iptv.common.app.ScreenTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import ru.bellevio.android.iptv.common.ChannelsListFragment;
import ru.bellevio.android.iptv.common.ChannelsPosterFragment;
import ru.bellevio.android.iptv.common.ChannelsTilesFragment;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.DragController;

@RunWith(RobolectricTestRunner.class)
public class ChannelsScreenTest {

    @Test
    public void pagesAndCategoriesWithCounts() throws Exception {
        ChannelsActivity activity = open("list.m3u", PLAYLIST, 3);
        assertEquals(Arrays.asList("Favorites", "All channels", "Categories"), tabs(activity));
        // This opening order on page 1 is the same order the number sort restores at the end of
        // viewModesAndSortOrders.
        assertEquals(Arrays.asList("Gamma News", "Alpha News", "Beta Sport"), rows(page(activity, 1)));

        activity.getViewPager().setCurrentItem(2);
        Fragment categories = page(activity, 2);
        // Counts use plural forms: the two News channels read "2 channels" and the one Sport
        // channel reads "1 channel".
        waitUntil(() -> rows(categories).equals(Arrays.asList("News 2 channels", "Sport 1 channel")));

        // Choosing a category lists its channels over the pages.
        RecyclerView list = categories.getView().findViewById(R.id.list);
        list.getChildAt(0).performClick();
        waitUntil(() -> rows(activity.getSupportFragmentManager().findFragmentById(R.id.category_channels))
                .equals(Arrays.asList("Gamma News", "Alpha News")));
    }

    @Test
    public void categoriesAsTabs() throws Exception {
        // commit() writes the setting synchronously, so the screen opened next already sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("categories_appearance", "categories_as_tabs").commit();
        ChannelsActivity activity = open("tabs.m3u", PLAYLIST, 3);
        // With categories as tabs, each category gets its own tab after Favorites and All
        // channels, which puts Sport at index 3.
        waitUntil(() -> tabs(activity).equals(Arrays.asList("Favorites", "All channels", "News", "Sport")));
        activity.getViewPager().setCurrentItem(3);
        waitUntil(() -> rows(page(activity, 3)).equals(Arrays.asList("Beta Sport")));
    }

    @Test
    public void viewModesAndSortOrders() throws Exception {
        ChannelsActivity activity = open("modes.m3u", PLAYLIST, 3);
        Class<?>[] pages = {ChannelsListFragment.class, ChannelsTilesFragment.class, ChannelsPosterFragment.class};
        for (int mode = 0; mode < pages.length; mode++) {
            // Menu items 110, 111 and 112 each switch page 1 to the fragment class at the same
            // index of pages. The wait also needs all three rows, so the new fragment has loaded
            // its data.
            shadowOf(activity).clickMenuItem(110 + mode);
            Class<?> expected = pages[mode];
            waitUntil(() -> expected.isInstance(page(activity, 1)) && rows(page(activity, 1)).size() == 3);
        }

        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name);
        // Each sort is checked by its full expected order, and the number sort brings back the
        // opening order Gamma, Alpha, Beta.
        waitUntil(() -> rows(page(activity, 1)).equals(Arrays.asList("Alpha News", "Beta Sport", "Gamma News")));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_url);
        waitUntil(() -> rows(page(activity, 1)).equals(Arrays.asList("Gamma News", "Beta Sport", "Alpha News")));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_number);
        waitUntil(() -> rows(page(activity, 1)).equals(Arrays.asList("Gamma News", "Alpha News", "Beta Sport")));
    }

    @Test
    public void filterByName() throws Exception {
        ChannelsActivity activity = open("filter.m3u", PLAYLIST, 3);
        // Menu item 100 holds the SearchView. setQuery with submit false filters as the text
        // changes, and "alp" matches Alpha News whatever the case.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(100).getActionView();
        search.setQuery("alp", false);
        waitUntil(() -> rows(page(activity, 1)).equals(Arrays.asList("Alpha News")));
        search.setQuery("", false);
        // Clearing the query brings all three channels back.
        waitUntil(() -> rows(page(activity, 1)).size() == 3);
    }

    @Test
    public void favouritesSingleAndMultiSelect() throws Exception {
        ChannelsActivity activity = open("fav.m3u", PLAYLIST, 3);
        RecyclerView all = list(page(activity, 1));
        // A long press starts the selection, a tap adds a row to it; the action adds both.
        all.getChildAt(1).performLongClick();
        all.getChildAt(2).performClick();
        // The selection bar's action item 1 adds the two selected channels here. The same id
        // removes a selected favourite later on the Favorites page.
        clickAction(activity, 1);
        activity.getViewPager().setCurrentItem(0);
        waitUntil(() -> channels(page(activity, 0)).equals(Arrays.asList("Alpha News", "Beta Sport")));

        // One selected favourite is removed again.
        RecyclerView favorites = list(page(activity, 0));
        // Waiting for more than two children makes sure child 1 exists before the long press. The
        // Favorites page may also show a header row, which channels() drops.
        waitUntil(() -> favorites.getChildCount() > 2);
        favorites.getChildAt(1).performLongClick();
        clickAction(activity, 1);
        waitUntil(() -> channels(page(activity, 0)).equals(Arrays.asList("Beta Sport")));
    }

    @Test
    public void dragReorderInManualSort() throws Exception {
        ChannelsActivity activity = open("drag.m3u", PLAYLIST, 3);
        RecyclerView all = list(page(activity, 1));
        all.getChildAt(1).performLongClick();
        all.getChildAt(2).performClick();
        clickAction(activity, 1);
        activity.getViewPager().setCurrentItem(0);
        ChannelsRecyclerFragment favorites = (ChannelsRecyclerFragment) page(activity, 0);
        waitUntil(() -> channels(favorites).size() == 2);

        // Manual order: Beta is dragged onto Alpha's place and the order is stored.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_manual);
        // The drag controller exists only once manual sort is active, so the wait covers both the
        // order and the controller.
        waitUntil(() -> channels(favorites).equals(Arrays.asList("Alpha News", "Beta Sport"))
                && favorites.getAdapter().getDragController() != null);
        ChannelsAdapter adapter = favorites.getAdapter();
        RecyclerView list = list(favorites);
        ItemTouchHelper.Callback drag = dragCallback(adapter.getDragController());
        // View holders are looked up by stable item id, so Beta at adapter position 1 is moved
        // onto Alpha at position 0.
        RecyclerView.ViewHolder beta = list.findViewHolderForItemId(adapter.getItemId(1));
        drag.onMove(list, beta, list.findViewHolderForItemId(adapter.getItemId(0)));
        // clearView ends the drag as releasing the touch would, and the wait then sees the new
        // order Beta, Alpha.
        drag.clearView(list, beta);
        waitUntil(() -> channels(favorites).equals(Arrays.asList("Beta Sport", "Alpha News")));
    }

    @Test
    public void logoFromEditChannelShowsInTheList() throws Exception {
        ChannelsActivity activity = open("logo.m3u", PLAYLIST, 3);
        RecyclerView all = list(page(activity, 1));
        all.getChildAt(1).performLongClick();
        // "Edit channel" sits in the selection bar's overflow; the image picker answers with a file.
        menuWith(activity.getWindow().getDecorView(), 3).performIdentifierAction(3, 0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File image = ScreenTestSupport.writePlaylist("logo.png", "image");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The wait passes once the logo view's tag, read as text, begins with "file:", the scheme
        // of the Uri handed back by the picker.
        waitUntil(() -> String.valueOf(all.getChildAt(1).findViewById(R.id.channel_logo).getTag()).startsWith("file:"));
    }

    /** The touch callback DragController gives its ItemTouchHelper (touch gestures can't be played here). */
    private static ItemTouchHelper.Callback dragCallback(DragController controller) throws ReflectiveOperationException {
        // This reads the private field itemTouchHelper of DragController and mCallback of
        // ItemTouchHelper. Renaming either field makes this throw NoSuchFieldException.
        Field helper = DragController.class.getDeclaredField("itemTouchHelper");
        helper.setAccessible(true);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(helper.get(controller));
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.list);
    }

    /** The rows that are channels of the test playlist (pages may also show a header). */
    private static java.util.List<String> channels(Fragment page) {
        // The rows are copied because retainAll changes the list it is called on. Only the three
        // channel names stay, in page order, so header rows drop out.
        java.util.List<String> rows = new java.util.ArrayList<>(rows(page));
        rows.retainAll(Arrays.asList("Gamma News", "Alpha News", "Beta Sport"));
        return rows;
    }

    /** Taps an item of the selection's action bar. */
    private static void clickAction(ChannelsActivity activity, int id) {
        // The search starts from the window's decor view, so an action item anywhere in the window
        // is found.
        android.view.View item = find(activity.getWindow().getDecorView(), id);
        item.performClick();
    }

    /**
     * A depth-first search that returns the first ActionMenuItemView with the given item id in
     * child order, or null when none matches.
     */
    private static android.view.View find(android.view.View view, int id) {
        if (view instanceof androidx.appcompat.view.menu.ActionMenuItemView
                && ((androidx.appcompat.view.menu.ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
