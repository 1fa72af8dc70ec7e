package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

/**
 * File browser that returns the chosen file as a file:// URI. It starts in the folder of the
 * "FILEPATH_SELECT" extra, or in external storage; choosing a folder opens it.
 */
public class SelectFileActivity extends IptvBaseActivity implements FileBrowserFragment.OnFileSelectedListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseSinglePaneActivity.setContentWithToolbar(this);
        if (savedInstanceState == null) {
            String path = getIntent().getStringExtra("FILEPATH_SELECT");
            browse(path != null ? new File(path) : null, false);
        }
    }

    @Override
    public void onFileSelected(File file) {
        if (file.isDirectory()) {
            browse(file, true);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }

    /**
     * Shows a folder; with addToBackStack, Back returns to the folder shown before.
     */
    protected void browse(@Nullable File directory, boolean addToBackStack) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        if (directory != null) {
            Bundle args = new Bundle();
            args.putString("path", directory.getAbsolutePath());
            fragment.setArguments(args);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.single_pane_container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * The folder the shown browser lists, or null for its default (external storage).
     */
    protected @Nullable File getCurrentDirectory() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.single_pane_container);
        Bundle args = fragment != null ? fragment.getArguments() : null;
        String path = args != null ? args.getString("path") : null;
        return path != null ? new File(path) : null;
    }
}
