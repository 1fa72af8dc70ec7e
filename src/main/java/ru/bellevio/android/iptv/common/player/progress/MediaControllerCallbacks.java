package ru.bellevio.android.iptv.common.player.progress;

/** What the progress sources drive on the controller view. */
public interface MediaControllerCallbacks {

    void updateProgress(ProgressInfo info);

    void showMessage(String message);
}
