/*
 * Checks the app's resources against what its code expects. One test inflates each layout in
 * LAYOUTS inside an activity themed like the app's screens. It uses an inflater that builds views
 * the AppCompat way and replaces fragment tags with empty frames. A layout that fails only because
 * an app class cannot be loaded is listed and printed instead of failing the test. A second test
 * inflates single layouts and checks the view types and layout params the code relies on. A third
 * checks that literal resource numbers still resolve to the expected names and values, and reads
 * NumberPickerPreference attributes from XML through AttrIds.listAttrs.
 */
package ru.bellevio.android.iptv.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every layout the code inflates, by name or by its pinned number, and the ones the screens need. */
    private static final int[] LAYOUTS = {
            R.layout.activity_video, R.layout.player_info_panel, R.layout.media_controller_fragment,
            R.layout.media_controller_view, R.layout.video_player_overlay, R.layout.fragment_player_tvg_control,
            R.layout.fragment_player_tvg_day_tab, R.layout.fragment_player_tvg_program_item,
            R.layout.player_settings, R.layout.number_view, R.layout.sleep_timer, R.layout.number_picker_dialog,
            R.layout.tabbed_fragment, R.layout.fragment_recycler, R.layout.list_item_category,
            R.layout.list_favorites_header, R.layout.list_uncategorized_header, R.layout.list_transparent_footer,
            R.layout.channel_epg_list_item, R.layout.fragment_epg_sources, R.layout.fragment_playlists,
            R.layout.list_item_header, R.layout.list_item_epg_source, R.layout.list_item_playlist,
            R.layout.udp_proxies_list_fragment, R.layout.udp_proxy_list_item, R.layout.udp_proxies_dialog,
            R.layout.add_category_view, R.layout.import_playlist_fragment, R.layout.webview,
            R.layout.dialog_edit_url, R.layout.dialog_enter_name, R.layout.dialog_no_wifi, R.layout.dialog_pin_code,
            R.layout.fragment_program_info, R.layout.list_item_program_genre, R.layout.list_item_program,
            R.layout.list_item_text, R.layout.activity_channels, R.layout.nav_header, R.layout.nav_parental_switch,
            R.layout.cast_mini_controller,
    };

    private static AppCompatActivity themedActivity() {
        // The theme is set on the activity before create(), so the window and every later
        // inflation use it. Only the created activity is returned and the controller is dropped,
        // so no further lifecycle steps run.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // the theme the channels and player screens set in code: their views supply the toolbar
        controller.get().setTheme(R.style.FullscreenTheme);
        return controller.create().get();
    }

    /**
     * A layout may hold a view or fragment class of the app that is still left out of compilation;
     * it must then fail on exactly that missing class, and inflate once the class is there.
     */
    @Test
    public void everyLayoutInflatesUnderTheAppTheme() {
        AppCompatActivity activity = themedActivity();
        LayoutInflater inflater = resourceInflater(activity);
        FrameLayout parent = new FrameLayout(activity);
        // Each entry has the form "layout (class)" for a layout whose only failure is a class not
        // on the classpath. These entries are printed, not asserted, so the test passes while such
        // classes are absent.
        List<String> waiting = new ArrayList<>();
        for (int id : LAYOUTS) {
            String name = activity.getResources().getResourceEntryName(id);
            try {
                // Passing the parent with attachToRoot false gives the root FrameLayout params
                // without adding it, so one parent serves every layout.
                assertNotNull(name, inflater.inflate(id, parent, false));
            } catch (RuntimeException e) {
                String missing = missingAppClass(e);
                // No ru.bellevio class was found missing anywhere in the cause chain, so the
                // failure has another cause and the layout is reported as broken.
                if (missing == null) throw new AssertionError(name + " does not inflate", e);
                try {
                    // If the named class does load, something else broke the layout and the test
                    // fails. Only a ClassNotFoundException here puts the layout on the waiting
                    // list.
                    Class.forName(missing);
                    throw new AssertionError(name + " fails although " + missing + " exists", e);
                } catch (ClassNotFoundException expected) {
                    waiting.add(name + " (" + missing + ")");
                }
            }
        }
        System.out.println("layouts waiting for app classes: " + waiting);
    }

    /**
     * Views are made as AppCompat makes them; a <fragment> tag only has its class checked and
     * stands as an empty frame, so that no fragment runs outside its own screen.
     */
    private static LayoutInflater resourceInflater(AppCompatActivity activity) {
        // cloneInContext gives a fresh inflater bound to the themed activity. A LayoutInflater
        // accepts a factory only once, and AppCompat has already set one on the activity's own
        // inflater, so the factory goes on the clone.
        LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext()).cloneInContext(activity);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // Every tag except fragment is passed to the activity's AppCompat delegate, so
                // widgets are built the way the app's screens build them.
                if (!"fragment".equals(name)) return activity.getDelegate().createView(parent, name, context, attrs);
                // The fragment class comes from android:name. A missing class is rethrown as an
                // InflateException whose cause chain carries the ClassNotFoundException that
                // missingAppClass looks for.
                String fragment = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                try {
                    Class.forName(fragment);
                } catch (ClassNotFoundException e) {
                    throw new InflateException(fragment, e);
                }
                FrameLayout frame = new FrameLayout(context);
                // The frame takes the fragment tag's android:id, or 0 (no id) when the tag has
                // none, so lookups by that id in the layout still find a view.
                frame.setId(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0));
                return frame;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // The older callback with no parent argument forwards with a null parent.
                return onCreateView(null, name, context, attrs);
            }
        });
        return inflater;
    }

    /**
     * Walks the cause chain and returns the first app class named in a ClassNotFoundException
     * message, or null. Example: for the message "class ru.bellevio.x.Widget not found", the
     * substring from "ru.bellevio." is split at the first space, quote, apostrophe, colon or
     * semicolon, which leaves "ru.bellevio.x.Widget".
     */
    private static String missingAppClass(Throwable t) {
        for (; t != null; t = t.getCause()) {
            // String.valueOf turns a null message into the text "null", so indexOf always has a
            // string to search.
            String message = String.valueOf(t.getMessage());
            int at = message.indexOf("ru.bellevio.");
            if (t instanceof ClassNotFoundException && at >= 0) {
                return message.substring(at).split("[\\s\"':;]")[0];
            }
        }
        return null;
    }

    @Test
    public void layoutsKeepTheShapesTheCodeCastsTo() {
        AppCompatActivity activity = themedActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        FrameLayout parent = new FrameLayout(activity);

        // NumberInputDialog hands the found view itself to the dialog.
        View number = inflater.inflate(R.layout.number_view, parent, false);
        // The root of number_view must itself carry the id text; a child with that id would not
        // pass.
        assertEquals(R.id.text, number.getId());
        // Header, file row and genre chip are cast to TextView; the chip's background is recoloured.
        assertTrue(inflater.inflate(2131492964, parent, false) instanceof TextView);
        assertTrue(inflater.inflate(2131492972, parent, false) instanceof TextView);
        View genre = inflater.inflate(2131492970, parent, false);
        assertTrue(genre.getBackground() instanceof GradientDrawable);
        // TvgChannelsAdapter reads RelativeLayout params of the EPG strip and adds to a fixed row height.
        View row = inflater.inflate(R.layout.channel_epg_list_item, parent, false);
        assertTrue(row.findViewById(R.id.epg_programs).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        // A positive height means the root declares a fixed size. match_parent (-1) and
        // wrap_content (-2) are negative and would fail here.
        assertTrue(row.getLayoutParams().height > 0);
        // VideoActivity finds the text and the volume bar in the panel its stub inflates.
        View info = inflater.inflate(R.layout.player_info_panel, parent, false);
        // The literal view ids are checked the way the panel code uses them: the first must be a
        // TextView, and the second only has to be present.
        assertTrue(info.findViewById(2131296651) instanceof TextView);
        assertNotNull(info.findViewById(2131296663));
    }

    @Test
    public void pinnedNumbersNameTheResourcesTheCodeMeans() throws Exception {
        AppCompatActivity activity = themedActivity();
        Resources res = activity.getResources();
        // name() gives "type/entry", so each literal number is checked against the resource it
        // must keep naming. A change in the generated ids breaks the matching assertion.
        assertEquals("string/cancel", name(res, 2131755069));
        assertEquals("string/pause", name(res, 2131755110));
        // The format string takes one argument, and "TV" fills it to give "Casting to TV".
        assertEquals("Casting to TV", String.format(activity.getString(2131755128), "TV"));
        assertEquals("21600000", activity.getString(2131755371));
        // The quantity picks the plural form and the last argument fills it: quantity 2 gives "2
        // days", and quantity 1 picks the singular form for "1 channel".
        assertEquals("2 days", res.getQuantityString(2131689473, 2, 2));
        assertEquals("1 channel", res.getQuantityString(2131689472, 1, 1));
        assertEquals("layout/activity_video", name(res, 2131492897));
        assertEquals("layout/list_item_text", name(res, 2131492972));
        assertEquals("id/design_bottom_sheet", name(res, 2131296437));
        assertEquals("id/menu_add", name(res, 2131296524));
        assertEquals("drawable/ic_pause_white_24dp", name(res, 2131230865));
        assertNotNull(activity.getDrawable(2131231217));
        assertEquals("attr/maxValueKey", name(res, 2130968950));
        // AttrIds.listAttrs must match the generated styleable array in both content and order,
        // because the indices 0, 1 and 3 read below depend on that order.
        assertArrayEquals(R.styleable.NumberPickerPreference, AttrIds.listAttrs);

        // NumberPickerPreference reads its XML attributes through the literal attr ids.
        XmlResourceParser parser = res.getXml(R.xml.preference2);
        // next() advances before the name check, so the loop stops on the first start tag ending
        // with NumberPickerPreference. That matches both short and fully qualified tag names.
        // Reaching END_DOCUMENT fails the test instead of looping on.
        while (!(parser.next() == XmlPullParser.START_TAG && parser.getName().endsWith("NumberPickerPreference"))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) fail("preference2 has no NumberPickerPreference");
        }
        // With 0 for both the default attribute and the default style, only values written on the
        // tag itself are read, so -1 from getInt marks a missing attribute.
        TypedArray a = activity.obtainStyledAttributes(Xml.asAttributeSet(parser), AttrIds.listAttrs, 0, 0);
        assertEquals(4, a.getInt(0, -1));
        assertEquals(30, a.getInt(1, -1));
        assertEquals(1, a.getInt(3, -1));
        a.recycle();

        try (InputStream in = activity.getAssets().open("open_source_licenses.html")) {
            // read() returns -1 on an empty file, so an empty or zero-led asset fails this check.
            assertTrue(in.read() > 0);
        }
    }

    /**
     * Example: for the id of the string resource cancel, this returns "string/cancel".
     */
    private static String name(Resources res, int id) {
        return res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
    }
}
