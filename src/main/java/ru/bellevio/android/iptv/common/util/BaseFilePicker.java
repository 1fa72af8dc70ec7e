/*
 * Supplies the two result handlers shared by the concrete pickers. A picked image becomes a
 * channel logo, and a picked playlist file opens directly in the player.
 * FilePicker.onActivityResult calls both after it has checked the result code.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.provider.DatabaseWriter;

public abstract class BaseFilePicker extends FilePicker {

    protected BaseFilePicker() {
    }

    @Override
    protected void saveSelectedUri(Activity activity, @NonNull Intent data, Long id, String channelName) {
        Uri src = data.getData();
        if (src != null) {
            try {
                // The new Uri is built from the picked one, with the id passed as a string. Any
                // failure here or in the writer lands in the catch below.
                Uri imageUri = AppUtils.createUri(activity, src, String.valueOf(id));
                DatabaseWriter writer = new DatabaseWriter(activity);
                writer.setLogoAsync(channelName, imageUri);
            } catch (Exception e) {
                // No toast is shown for an activity that is already finishing.
                if (!activity.isFinishing()) {
                    Toast.makeText(activity, 2131755078, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void handleFileUri(Activity activity, Uri uri) {
        // The permission is taken before launching, so the player can still read a content Uri
        // after this result has been handled.
        takePersistablePermission(activity, uri);
        PlaylistIntents.launchPlayer(activity, uri, null, new CatchupInfo(ImportMode.AUTODETECT, null, -1));
    }

}
