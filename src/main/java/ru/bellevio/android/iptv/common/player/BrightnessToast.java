/*
 * When run, shows the stored value through the activity's showVolumeBar, tagged with ownerId. Both
 * are fixed at construction, so it shows the captured value, not a current one.
 */
package ru.bellevio.android.iptv.common.player;

public final class BrightnessToast implements Runnable {
    public final VideoActivity activity;

    public final String ownerId;
    public final int value;

    public BrightnessToast(VideoActivity activity, String ownerId, int value) {
        this.activity = activity;
        this.ownerId = ownerId;
        this.value = value;
    }

    @Override
    public void run() {
        activity.showVolumeBar(ownerId, value);
    }
}
