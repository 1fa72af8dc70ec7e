/*
 * Checks the configuration backup through its screens and the content provider. One test seeds
 * playlists, a guide source, a favorite channel and a UDP proxy, exports them through the export
 * activity, wipes them, and imports the file back through the import activity. The other feeds
 * small documents straight to ConfigLoader to check its refusals. Every file is written into the
 * app's cache directory, and the resulting state is read back through the content resolver.
 */
package ru.bellevio.android.iptv.common.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.ExportConfigurationActivity;
import ru.bellevio.android.iptv.common.ImportConfigurationActivity;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.loader.ConfigLoader;
import ru.bellevio.android.iptv.common.loader.LoaderResult;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.provider.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class ConfigBackupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private void playlist(String name, String url, long accessTime) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("playlist_url", url);
        values.put("playlist_access_time", accessTime);
        resolver.insert(ProviderUris.get().getPlaylistsUri(), values);
    }

    /**
     * Reads one column of every row sorted by that column, so the assertions do not depend on
     * insertion order: playlists inserted as Home then Sport, or the other way round, both read
     * back as [Home, Sport].
     */
    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, column)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    @Test
    public void exportWipeAndImportBringsEverythingBack() throws Exception {
        ProviderUris uris = ProviderUris.get();
        playlist("Home", "http://127.0.0.1:9/home.m3u", 1000);
        playlist("Sport", "http://127.0.0.1:9/sport.m3u", 2000);
        ContentValues source = new ContentValues();
        source.put("url", "http://127.0.0.1:9/guide.xml");
        source.put("type", 2);
        source.put("enabled", 1);
        resolver.insert(uris.getTvgSourcesUri(), source);
        // The same call with 1 here and 0 after the export sets and then clears the favorite flag
        // that the final assertion reads back as 1.
        DatabaseWriter.setFavoriteChannel(context, "One", null, 1, 0);
        long proxy = CommonUtils.insertProxy(context, "router", "127.0.0.1", 4022, 0);
        // The proxy row id returned by insertProxy is passed on, so the saved settings refer to
        // the router row inserted just above.
        CommonUtils.saveProxySettings(context, proxy, "127.0.0.1", 4022, 0);

        // The export screen asks where to save, then writes there.
        File file = new File(context.getCacheDir(), "backup.xml");
        Activity export = Robolectric.buildActivity(ExportConfigurationActivity.class).setup().get();
        ShadowActivity shadowExport = shadowOf(export);
        // The export screen's first step is a CREATE_DOCUMENT request; answering it with RESULT_OK
        // and a file URI is the user's choice of where to save.
        Intent request = shadowExport.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        shadowExport.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(export.isFinishing());
        // A non-empty file shows the export wrote something before finishing; its content is only
        // checked by importing it below.
        assertTrue(file.length() > 0);

        // Each kind of data is removed the way it was added, and the empty playlist column
        // confirms the wipe before the import runs.
        resolver.delete(uris.getPlaylistsUri(), null, null);
        resolver.delete(uris.getTvgSourcesUri(), null, null);
        DatabaseWriter.setFavoriteChannel(context, "One", null, 0, 0);
        resolver.delete(uris.getUdpProxiesUri(), null, null);
        assertTrue(column(uris.getPlaylistsUri(), "name").isEmpty());

        // The file opened with the app: the import screen takes it from the VIEW intent.
        Activity importer = Robolectric.buildActivity(ImportConfigurationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        // The import runs after the button press; the loop below idles the main looper up to 200
        // times with 50 ms pauses, about ten seconds, until the activity finishes.
        importer.findViewById(R.id.startButton).performClick();
        // A successful import restarts the app on its main screen.
        for (int i = 0; i < 200 && !importer.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // If the loop ran out, the test fails here instead of checking a half-finished import.
        assertTrue(importer.isFinishing());
        assertEquals(List.of("Home", "Sport"), column(uris.getPlaylistsUri(), "name"));
        assertEquals(List.of("http://127.0.0.1:9/guide.xml"), column(uris.getTvgSourcesUri(), "url"));
        assertEquals(List.of("One"), column(uris.getChannelPreferencesUri(), "channel_name"));
        assertEquals(List.of("1"), column(uris.getChannelPreferencesUri(), "favorite"));
        assertEquals(List.of("router"), column(uris.getUdpProxiesUri(), "name"));
    }

    private LoaderResult load(String xml) throws Exception {
        File file = new File(context.getCacheDir(), "config.xml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // loadInBackground is called directly on the test thread, so neither a loader manager nor
        // the main looper is involved.
        return new ConfigLoader(context, Uri.fromFile(file), 0).loadInBackground();
    }

    @Test
    public void wrongRootOrNewerVersionIsRefusedWithItsMessage() throws Exception {
        // A document whose root element is not IptvConfig is refused with the format message,
        // whatever its version attribute says.
        LoaderResult wrongRoot = load("<Playlists version=\"2\"/>");
        assertFalse(wrongRoot.isSuccess());
        assertEquals(List.of(context.getString(R.string.error_invalid_config_format)), wrongRoot.getErrors());

        // The right root with version 3 is refused with the message asking for a newer app, so 3
        // is above the versions this loader reads.
        LoaderResult newer = load("<IptvConfig version=\"3\"/>");
        assertFalse(newer.isSuccess());
        assertEquals(List.of(context.getString(R.string.error_newer_version_of_bellevio_required)), newer.getErrors());
    }
}
