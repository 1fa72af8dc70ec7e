/*
 * Channel list screen that adds a Chromecast mini bar and cast button to the drawer-based channel
 * screen, handing each lifecycle step (start, stop, destroy, state saving, menu creation) to
 * ChromecastMiniBarController. When created in picture-in-picture mode it moves the task back and
 * brings itself to the front again. The Up arrow runs handleMenuAction, which subclasses supply.
 */
package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ru.bellevio.android.iptv.common.chromecast.ChromecastMiniBarController;

public abstract class IptvChannelsActivity extends NavigationChannelsActivity {

    private static final String TAG = IptvChannelsActivity.class.getSimpleName();

    // The cast mini bar and cast button of the channels layout (mini_bar, mini_bar_placeholder).
    private ChromecastMiniBarController miniBarController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives savedInstanceState so the controller can restore what onSaveState wrote into
        // it.
        miniBarController = new ChromecastMiniBarController(this, savedInstanceState);

        // Restart when triggered from PiP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            moveTaskToBack(false);

            Intent intent = new Intent(this, getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        miniBarController.onStart();
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop, the mirror of onStart, which starts the controller after
        // super.onStart.
        miniBarController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        miniBarController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        miniBarController.onSaveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The iptv_activity menu appears only once a playlist is set, while the cast button is
        // always added.
        if (getPlaylist() != null)
            getMenuInflater().inflate(R.menu.iptv_activity, menu);
        miniBarController.onCreateOptions(getMenuInflater(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        if (menuItem.getItemId() == android.R.id.home) {
            handleMenuAction();
            handled = true;
        }
        // The non-short-circuit | makes super.onOptionsItemSelected run even for the Up arrow; the
        // result is true if either handled it.
        return super.onOptionsItemSelected(menuItem) | handled;
    }

    protected abstract void handleMenuAction();
}
