package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;

import ru.bellevio.android.iptv.common.dialog.SelectDirectoryDialog;

/**
 * Folder browser that returns the shown folder as a file:// URI; it can create a folder in it.
 */
public class SelectDirectoryActivity extends SelectFileActivity {

    private static final int MENU_NEW = 1;
    private static final int MENU_SELECT = 2;

    @Override
    public void onFileSelected(File file) {
        // Plain files are listed only for orientation.
        if (file.isDirectory()) {
            browse(file, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_NEW, 0, R.string.new_directory);
        menu.add(0, MENU_SELECT, 1, R.string.select_directory);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW) {
            CommonUtils.showDialog(getSupportFragmentManager(), new SelectDirectoryDialog());
            return true;
        } else if (item.getItemId() == MENU_SELECT) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(shownDirectory())));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the named folder in the shown one and opens it.
     */
    public void onDirectoryNameEntered(String name) {
        File directory = new File(shownDirectory(), name);
        if (!name.isEmpty() && (directory.isDirectory() || directory.mkdirs())) {
            browse(directory, true);
        }
    }

    private File shownDirectory() {
        File current = getCurrentDirectory();
        return current != null ? current : Environment.getExternalStorageDirectory();
    }
}
