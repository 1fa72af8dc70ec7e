/*
 * Turns raw touch events on the player into volume, brightness and channel gestures. handleTouch
 * keeps a start point and a gesture mode across calls. DOWN records the start point. MOVE compares
 * the drift with that point and, once the drift passes five percent of the screen config's range,
 * acts and moves the start point to the current position. UP clears the start point. Vertical
 * moves in a side band change volume through the playback service or brightness through
 * preferences and the window, and horizontal moves call the channel methods on the media
 * controller. The ZoomController setter and getter are also the brightness path that handleTouch
 * itself uses.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.dialog.PlayerSettingsDialog;
import ru.bellevio.android.iptv.common.player.ui.SdkCompat;
import ru.bellevio.android.iptv.common.util.AppPreferences;

@SuppressWarnings("WeakerAccess")
public class GestureTouchHandler implements PlayerSettingsDialog.ZoomController {
    private final Activity context;
    private final PlayerHost.FragmentManagerProvider activityHost;
    /**
     * When false, the right band drives volume and channel gestures and the left band drives
     * brightness. When true, the sides are swapped.
     */
    private final boolean isRightSide;

    /**
     * -1 in both fields means there is no start point. DOWN sets them, each applied step moves
     * them, and UP clears them.
     */
    private float startY = -1F;
    private float startX = -1F;

    private enum GestureMode { NONE, VOLUME, BRIGHTNESS, CHANNELS, IGNORE }
    /**
     * Mode of the current touch. VOLUME and BRIGHTNESS only continue a touch that is in NONE or in
     * the same mode. CHANNELS fires once per touch. IGNORE makes later moves return false until
     * UP, and DOWN resets any mode to NONE.
     */
    private GestureMode gestureState = GestureMode.NONE;
    /**
     * Supplies the ranges that scale moves and the display metrics for the side bands.
     * setScreenConfig replaces it.
     */
    private ScreenConfig screenConfig;

    GestureTouchHandler(final Activity context, final PlayerHost.FragmentManagerProvider activityHost,
                        final ScreenConfig initialConfig, boolean rightSide) {
        this.context = context;
        this.activityHost = activityHost;
        this.isRightSide = rightSide;
        screenConfig = initialConfig;
    }

    @Override
    public void setZoom(float brightness) {

        AppPreferences.getInstance(context).setVideoPlayerBrightness(brightness);
        CommonUtils.setScreenBrightness(context, brightness);
    }

    @Override
    public boolean isAuto() {
        return ChromecastService.getInstance(context).isConnected();
    }

    @Override
    public float getZoom() {
        float brightness = context.getWindow().getAttributes().screenBrightness;
        // -1 means the window does not override the brightness
        return Float.compare(brightness, -1F) == 0
                ? 0.6F : brightness;
    }

    // Returns true while the touch is handled as a gesture
    boolean handleTouch(MotionEvent event, boolean canHandleVertical, boolean canHandleHorizontal) {
        // Both diffs stay 0 until a DOWN has set the start point, so the tangent below is NaN and
        // the move does nothing.
        float xdiff = startX != -1F && startY != -1F ? event.getRawX() - startX : 0F;
        // Both diffs are measured from the last start point, not from the DOWN point, because each
        // applied step moves the start.
        float ydiff = startX != -1F && startY != -1F ? event.getRawY() - startY : 0F;

        // DOWN, UP and other actions fall through to the mode check at the end. After UP, a touch
        // that ran a volume, brightness or channel gesture still returns true, while an IGNORE
        // touch returns false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                gestureState = GestureMode.NONE;
                startX = event.getRawX();
                break;

            case MotionEvent.ACTION_UP:
                if (gestureState == GestureMode.IGNORE) {
                    gestureState = GestureMode.NONE;
                }
                startX = startY = -1F;
                break;

            case MotionEvent.ACTION_MOVE:
                if (gestureState == GestureMode.IGNORE) {
                    // Ignore MOVE event. Don't toggle the controller.
                    return false;
                }

                // A ratio above 2 counts as vertical and one below 2 as horizontal. An xdiff of 0
                // with a nonzero ydiff gives an infinite ratio and counts as vertical, and a ratio
                // of exactly 2 does nothing.
                final float tangent = ydiff / xdiff;

                if (Math.abs(tangent) > 2) {
                    // Vertical gestures are dropped when the caller forbids them or a Chromecast
                    // session is connected.
                    if (!canHandleVertical || isAuto()) {
                        return false;
                    }

                    // Too Small
                    if (Math.abs(ydiff / screenConfig.yRange) < 0.05) {
                        return false;
                    }

                    // Resetting the start point makes each step measure only the drift since the
                    // last step. With a yRange of 1000, a step needs 50 px.
                    startY = event.getRawY();
                    startX = event.getRawX();

                    // Splits the width into sevenths. An x above 4/7 of widthPixels is the right
                    // band, an x below 3/7 is the left band, and the middle seventh does nothing.
                    // With a width of 1400 px, the right band is x > 800 and the left band is x <
                    // 600.
                    final float value = event.getRawX() * 7;
                    final boolean isRightCorner = Float.compare(value, screenConfig.metrics.widthPixels * 4) > 0;
                    final boolean isLeftCorner = !isRightCorner && Float.compare(value, screenConfig.metrics.widthPixels * 3) < 0;

                    // Check for right and for left corners
                    if (isRightCorner || isLeftCorner) {
                        if (isRightCorner ^ isRightSide) {
                            // VOLUME gesture, not mixed with another gesture in one touch
                            if ((gestureState == GestureMode.NONE || gestureState == GestureMode.VOLUME)
                                    && AppPreferences.getInstance(context).isVolumeGesture()) {
                                // Upward moves give a positive diff, and the volume step is scaled
                                // by the full display height rather than by yRange.
                                float volumeDiff = -ydiff / screenConfig.metrics.heightPixels;
                                // IGNORE is set first. With no service, or when adjustVolume
                                // returns false, the rest of the touch is then ignored until UP.
                                gestureState = GestureMode.IGNORE;

                                final PlaybackService service = PlaybackServiceHolder.getService();

                                if (service != null && service.getPlayer().adjustVolume(volumeDiff)) {
                                    gestureState = GestureMode.VOLUME;
                                }
                            }

                        } else { // BRIGHTNESS gesture

                            if ((gestureState == GestureMode.NONE || gestureState == GestureMode.BRIGHTNESS)
                                    && AppPreferences.getInstance(context).isBrightnessGesture()) {
                                // Upward moves raise brightness. For example, 0.6 with an upward
                                // 100 px move on a yRange of 1000 becomes 0.7 and is shown as 70.
                                // The result is clamped to 0.01..1.
                                float brightnessDiff = -ydiff / screenConfig.yRange;

                                //noinspection MagicNumber
                                float brightness = Math.min(Math.max(getZoom() + brightnessDiff, 0.01F), 1F);

                                setZoom(brightness);
                                // The host must be a VideoActivity, or the casts below throw. The
                                // toast gets the rounded percent and is posted to the UI thread
                                // inside UiRunnable.
                                final PlayerHost.FragmentManagerProvider host = activityHost;
                                //noinspection MagicNumber
                                final int intBrightness = Math.round(brightness * 100);
                                final String title = ((VideoActivity) host).getString(R.string.brightness) + '\n' +
                                        CommonUtils.formatPercent(intBrightness);

                                ((VideoActivity) host).runOnUiThread(
                                        new UiRunnable((VideoActivity) host,
                                                new BrightnessToast((VideoActivity) host, title, intBrightness)));

                                gestureState = GestureMode.BRIGHTNESS;
                            }
                        }
                    }

                } else if (Math.abs(tangent) < 2) {
                    // Unlike vertical gestures, horizontal ones need only the caller's permission
                    // and are not blocked by a Chromecast session.
                    if (!canHandleHorizontal) {
                        return false;
                    }

                    // Too Small
                    if (Math.abs(xdiff / screenConfig.xRange) < 0.05) {
                        return false;
                    }

                    startY = event.getRawY();
                    startX = event.getRawX();

                    final float value = event.getRawX() * 7;
                    final boolean isRightCorner = Float.compare(value, screenConfig.metrics.widthPixels * 4) > 0;
                    final boolean isLeftCorner = !isRightCorner
                            && Float.compare(value, screenConfig.metrics.widthPixels * 3) < 0;

                    // Check for right and for left corners
                    if ((isRightCorner || isLeftCorner) && isRightCorner ^ isRightSide) {
                        // Only one CHANNEL gesture per touch
                        if (gestureState == GestureMode.NONE) {
                            // A leftward move gives a positive diff in a left-to-right layout. A
                            // right-to-left layout flips the sign.
                            float diff = -xdiff / (screenConfig.xRange);
                            if (SdkCompat.isRtlLayout()) {
                                diff = -diff;
                            }

                            // A negative diff calls resetChannelsState, and a positive diff above
                            // 0.05 calls resetChannelsPanel. Either one sets CHANNELS, so no
                            // second channel gesture fires in this touch.
                            if (diff < 0) {
                                if (diff < 0.05F) {
                                    ((VideoActivity) activityHost).mediaController.resetChannelsState();
                                    gestureState = GestureMode.CHANNELS;
                                }
                            } else if (diff > 0.05F) {
                                ((VideoActivity) activityHost).mediaController.resetChannelsPanel();
                                gestureState = GestureMode.CHANNELS;
                            }
                        }
                    }

                }
                break;
            default:
                break;
        }
        return gestureState != GestureMode.NONE;
    }

    /**
     * Later moves read the new config, while the current start point and mode are kept.
     */
    public void setScreenConfig(ScreenConfig screenConfig) {
        this.screenConfig = screenConfig;
    }

    /**
     * xRange and yRange scale the five percent thresholds and the brightness step. metrics gives
     * the band widths and the volume scale, and orientation is only read by toString.
     */
    static class ScreenConfig {
        DisplayMetrics metrics;
        int xRange;
        int yRange;
        int orientation;

        ScreenConfig(final DisplayMetrics metrics, final int xRange, final int yRange, final int orientation) {
            this.metrics = metrics;
            this.xRange = xRange;
            this.yRange = yRange;
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            return "ScreenConfig{" +
                    "metrics=" + metrics +
                    ", xRange=" + xRange +
                    ", yRange=" + yRange +
                    ", orientation=" + orientation +
                    '}';
        }
    }
}
