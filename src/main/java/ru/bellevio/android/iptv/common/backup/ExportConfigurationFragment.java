/*
 * Runs a one-shot export. On first creation it opens the system document picker for a new XML
 * file. When the picker returns, it reads four provider tables into a ConfigWriter and writes the
 * result to the chosen document. A toast reports success or failure, and the host activity
 * finishes in every case, including a cancelled picker.
 */
package ru.bellevio.android.iptv.common.backup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Asks for the destination file, then writes the playlists, EPG sources, channel preferences and
 * UDP proxies there through ConfigWriter.
 */
public class ExportConfigurationFragment extends Fragment {
    private static final int REQUEST_CREATE = 103;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. Skipping this when state is restored keeps a second picker from
        // opening over the one already shown.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/xml")
                    .putExtra(Intent.EXTRA_TITLE, "iptv_config.xml");
            startActivityForResult(intent, REQUEST_CREATE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CREATE) {
            return;
        }
        // A cancelled picker, or a result without a URI, writes nothing and shows no toast, but
        // still reaches finish below.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            boolean written = export(requireContext(), data.getData());
            CommonUtils.showToast(requireContext(), written ? R.string.export_success : R.string.export_error,
                    Toast.LENGTH_LONG);
        }
        requireActivity().finish();
    }

    static boolean export(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        ProviderUris uris = ProviderUris.get();
        // All four cursors are closed when the block ends, even on failure. Any exception from a
        // query, the writer or the output stream becomes a false result.
        try (Cursor playlists = resolver.query(uris.getPlaylistsUri(), null, null, null, null);
             Cursor sources = resolver.query(uris.getTvgSourcesUri(), null, null, null, null);
             Cursor preferences = resolver.query(uris.getFavoriteChannelsUri(), null, null, null, null);
             Cursor proxies = resolver.query(uris.getUdpProxiesUri(), null, null, null, null)) {
            ConfigWriter writer = new ConfigWriter();
            writer.writeEpgSources(sources);
            writer.writePlaylists(playlists);
            writer.writePreferences(preferences);
            writer.writeUdpProxies(proxies, CommonUtils.getProxyId(context),
                    AppPreferences.getInstance(context).isProxyUse());
            return writer.writeToUri(resolver, uri);
        } catch (Exception e) {
            return false;
        }
    }
}
