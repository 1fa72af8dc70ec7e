/*
 * Contract the player uses to reach its hosting screen: the surface view and its callbacks, the
 * dialog manager, the info view, UI-thread execution, lifecycle checks and finish.
 * FragmentManagerProvider exposes the support fragment manager. GestureTouchHandler and
 * VideoActivityShowConsumer cast the provider to VideoActivity.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentManager;

import ru.bellevio.android.iptv.common.dialog.DeferredDialogManager;

public interface PlayerHost {
    void onPlayerReady();
    void addSurfaceCallback(int key, SurfaceHolder.Callback callback);
    SurfaceView getSurfaceView();

    DeferredDialogManager getDialogManager();
    boolean isFinishing();
    boolean isInPictureInPictureMode();
    FragmentManagerProvider getFragmentHost();
    int setSurfaceCallback(SurfaceHolder.Callback callback, Consumer consumer);
    TextView getInfoView();
    void runOnUiThread(Runnable task);
    void finish();

    interface FragmentManagerProvider {
        FragmentManager getSupportFragmentManager();
    }
}
