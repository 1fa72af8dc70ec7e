/*
 * Picker that uses the app's own SelectFileActivity for playlist and configuration files, and the
 * MediaStore gallery for images. Importing a playlist here registers its url and name as a TVG
 * source through TvgSourceUtils.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;

import ru.bellevio.android.iptv.common.PlaylistManagerFragment;
import ru.bellevio.android.iptv.common.SelectFileActivity;
import ru.bellevio.android.iptv.common.loader.ChannelsLoadTask;
import ru.bellevio.android.iptv.common.tvg.TvgSourceUtils;

public final class SystemFilePicker extends BaseFilePicker {

    @Override
    public Fragment getFragment() {
        return new PlaylistManagerFragment();
    }

    @Override
    public void launchPicker(Fragment fragment, int requestCode) {
        Context context = fragment.getContext();
        // The saved configuration path is used only if it is both readable and writable; otherwise
        // browsing starts at the external storage root.
        String directory = AppPreferences.getInstance(context).getConfigurationPath();
        File file = new File(directory);
        if (!file.canWrite() || !file.canRead()) {
            directory = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        Intent intent = new Intent(context, SelectFileActivity.class);
        // SelectFileActivity receives the starting directory in this extra; selectFile and
        // selectDocument launch it without one.
        intent.putExtra("FILEPATH_SELECT", directory);

        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void launchImagePicker(Activity activity, int requestCode) {
        // The chosen image returns as request code 104 from requestFile, carried in the result's
        // data Uri.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void startPickFragment(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), SelectFileActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void startDocumentPicker(Fragment fragment, int requestCode) {
        // Uses the same screen as startPickFragment, so only the request code, 102 instead of 101,
        // tells the two results apart.
        Intent intent = new Intent(fragment.getContext(), SelectFileActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void importPlaylist(@NonNull ChannelsLoadTask loadTask, boolean enableInternalScrapper, Context context) {
        // This override declares no IOException, so the toast in the 102 branch of
        // onActivityResult is never reached through this class.
        TvgSourceUtils.addSource(context, loadTask.url, loadTask.name, enableInternalScrapper);
    }
}
