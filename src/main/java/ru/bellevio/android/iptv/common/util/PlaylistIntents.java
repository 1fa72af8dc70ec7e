/*
 * Converts between playlists and view intents. playlistFromIntent builds a Playlist from an
 * intent's data, "name" extra and catchup fields. openPlaylist turns a Playlist back into an
 * intent for the app's main activity through launchPlayer, which writes the same "name" extra and
 * catchup fields that playlistFromIntent reads.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;

import lib.iptv.core.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.loader.Playlist;

public class PlaylistIntents {

    private static final String logTag = "e";

    public static final int defaultFlags = 0;

    public static Playlist playlistFromIntent(Context context, Intent intent) {
        String uri = intent.getDataString();
        // An intent with no data produces no playlist, so callers must handle null.
        if (uri == null) return null;

        String name = intent.getStringExtra("name");

        if (URLUtil.isFileUrl(uri)) {
            uri = Uri.parse(uri).getPath();
        }

        // Only content URIs that arrive without a name are looked up. Any failure in the query is
        // logged and leaves the name null.
        if (URLUtil.isContentUrl(uri) && name == null) {
            ContentResolver resolver = context.getContentResolver();
            Uri myUri = Uri.parse(uri);

            Cursor cursor = null;
            try {
                cursor = resolver.query(myUri,
                        new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);

                if (cursor != null) {
                    cursor.moveToFirst();
                    int displayNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    // getColumnIndex returns -1 when the provider does not supply the column, and
                    // in that case the name stays as it was.
                    if (displayNameIndex >= 0) {
                        name = cursor.getString(displayNameIndex);
                    }
                }
            } catch (Exception e) {
                AppLogger.getInstance().logError(logTag, "Error querying content name", e);
            } finally {
                // Closing in finally releases the cursor whether the query succeeded, threw, or
                // returned no usable column.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // The location goes into setUrl and the display name into setName, the slots openPlaylist
        // reads them back from.
        return Playlist.builder()
                .setName(name)
                .setUrl(uri)
                .setSource(CatchupHelper.readFromIntent(intent, CatchupHelper.DEFAULT_SETTINGS))
                .build();
    }

    public static void launchPlayer(Activity activity, Uri uri, String name,
                                    CatchupInfo catchup) {

        // Targets whatever class the application reports as its main activity. The cast requires
        // the Application to be an IptvApplication.
        Intent intent = new Intent(activity, ((IptvApplication) activity.getApplication()).getMainActivityClass());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("autoplay_disabled", true);
        // With CLEAR_TOP, if the main activity is already in the task, the activities above it are
        // finished and it receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (name != null) intent.putExtra("name", name);
        // The catchup settings travel in the intent extras, where playlistFromIntent reads them
        // back with CatchupHelper.readFromIntent.
        if (catchup != null) CatchupHelper.writeToIntent(intent, catchup);

        intent.putExtra("ru.bellevio.android.iptv.internalLaunch", Boolean.TRUE);
        activity.startActivity(intent);
    }

    public static void openPlaylist(Activity activity, Playlist playlist) {
        String playlistName = playlist.getUrl();
        Uri uri;
        String name = null;

        // A URL is passed on as parsed, together with the playlist name. Anything else is treated
        // as a local path, wrapped in a file URI and sent without a name.
        if (AppUtils.isUrl(playlistName)) {
            uri = Uri.parse(playlistName);
            name = playlist.getName();
        } else {
            uri = Uri.fromFile(new File(playlistName));
        }

        launchPlayer(activity, uri, name, playlist.getSource());
    }

}
