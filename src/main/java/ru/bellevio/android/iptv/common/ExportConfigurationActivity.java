/*
 * Single-pane screen titled for exporting the channel list; createFragment supplies the fragment
 * from FilePicker.newInstance() as its content.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.util.FilePicker;

public class ExportConfigurationActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        return FilePicker.newInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_export_channels_list);
    }
}
