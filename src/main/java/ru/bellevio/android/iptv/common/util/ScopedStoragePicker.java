package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.PlaylistManagerFragment;
import ru.bellevio.android.iptv.common.loader.ChannelsLoadTask;
import ru.bellevio.android.iptv.common.tvg.TvgSourceUtils;

/**
 * Picker for Android 11 and later without all-files access: every pick goes through the system
 * document picker, whose URIs keep a persistable read grant.
 */
public final class ScopedStoragePicker extends BaseFilePicker {

    @Override
    public Fragment getFragment() {
        // A new fragment comes back on each call, so callers get no shared instance.
        return new PlaylistManagerFragment();
    }

    @Override
    public void launchPicker(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(openDocument("*/*"), requestCode);
    }

    @Override
    protected void launchImagePicker(Activity activity, int requestCode) {
        activity.startActivityForResult(openDocument("image/*"), requestCode);
    }

    @Override
    protected void startPickFragment(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(openDocument("*/*"), requestCode);
    }

    @Override
    protected void startDocumentPicker(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(openDocument("*/*"), requestCode);
    }

    @Override
    public void importPlaylist(@NonNull ChannelsLoadTask loadTask, boolean enableInternalScrapper, Context context) {
        TvgSourceUtils.addSource(context, loadTask.url, loadTask.name, enableInternalScrapper);
    }

    private static Intent openDocument(String type) {
        // CATEGORY_OPENABLE keeps to documents that ContentResolver can open as a stream.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type);
    }
}
