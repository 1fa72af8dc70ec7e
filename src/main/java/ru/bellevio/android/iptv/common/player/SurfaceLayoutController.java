/*
 * Sizes the video SurfaceView, and an optional overlay SurfaceView, inside their FrameLayout
 * parent. A new layout is computed when the parent's bounds change (coalesced into one post on the
 * main looper), when the aspect mode or scale changes, and when the current item's stream settings
 * change. Those settings arrive through an observer that is registered only while a host is set.
 * computeLayout derives the size from the parent size, the video size and pixel ratio, the aspect
 * mode and the scale. applyLayout applies the result on the host's UI thread and passes it to the
 * PlaybackController.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;

public class SurfaceLayoutController implements View.OnLayoutChangeListener {
    private static final String TAG = SurfaceLayoutController.class.getSimpleName();

    private final SettingsObserver settingsObserver;
    protected final PlaybackController controller;
    private SurfaceView surface;
    private SurfaceView overlaySurface;
    protected PlayerHost host;

    /**
     * reset sets all four sizes to 0; computeLayout scales its result by displayWidth / videoWidth
     * and displayHeight / videoHeight.
     */
    protected int displayWidth;
    protected int displayHeight;
    protected int videoWidth;
    protected int videoHeight;
    /**
     * Set once the pixel ratio has been folded in and cleared by update, so one layout pass
     * multiplies the width by it only once.
     */
    protected boolean ratioApplied;
    private boolean sizeApplied;
    protected StreamSettings.AspectRatio aspectRatio = StreamSettings.AspectRatio.BEST_FIT;
    protected float scaleFactor = 1f;
    /**
     * Volatile so a write on another thread is seen by the next layout pass.
     */
    protected volatile double pixelRatio = 1f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so onLayoutChange can remove a still-queued relayout before posting it
     * again.
     */
    private final Runnable relayout = new Runnable() {
        @Override
        public void run() {
            update(true);
        }
    };

    public SurfaceLayoutController(PlaybackController controller) {
        this.controller = controller;
        this.settingsObserver = new SettingsObserver();
    }

    public void setOverlaySurface(SurfaceView overlaySurface) {
        this.overlaySurface = overlaySurface;
    }

    /**
     * Listens for layout changes on the surface's parent and lays out at once; with no parent or
     * no host, applyLayout returns without changes.
     */
    public void attachSurface(@NonNull SurfaceView surfaceView) {
        this.surface = surfaceView;

        ViewParent dv = surfaceView.getParent();
        if (dv != null) {
            ((View) dv).addOnLayoutChangeListener(this);
        }

        update(true);
    }

    /**
     * Removes the listener from the surface's current parent, then forgets the surface, so a
     * queued UI action finds it null and does nothing.
     */
    public final void detachSurface() {
        if (surface != null) {
            if (surface.getParent() != null) {
                ((View) surface.getParent()).removeOnLayoutChangeListener(this);
            }
        }
        this.surface = null;
    }

    /**
     * Fits the video's aspect ratio into the dw × dh parent according to the aspect mode, then
     * scales by scaleFactor and the display-to-video size ratios. For a 1920 × 1080 parent and 720
     * × 576 video, the video ratio 1.25 is below the display's 1.78, so width = 1080 × 1.25 =
     * 1350. With scale 1 and display sizes equal to video sizes, lp ends up 1350 × 1080.
     */
    protected boolean computeLayout(int dw, int dh, ViewGroup.LayoutParams lp,
                                    PlaybackController.VideoParams videoParams) {
        double width = dw;
        double height = dh;

        double videoPixelRatio = videoWidth;

        if (1f != this.pixelRatio && !ratioApplied) {
            videoPixelRatio *= this.pixelRatio;
            ratioApplied = true;
        }

        double videoAspectRatio = videoPixelRatio / videoHeight;
        double displayAspectRatio = width / height;


        // Modes are matched by ordinal: 0 uses the video's own ratio, 1 forces 16:9, 2 forces 4:3,
        // 3 fills the parent by cropping, and any other leaves the full parent size.
        switch (this.aspectRatio.ordinal()) {
            case 0:
                if (displayAspectRatio < videoAspectRatio)
                    // display is taller, letterbox
                    height = width / videoAspectRatio;
                else
                    // display is wider, pillarbox
                    width = height * videoAspectRatio;
                break;
            case 1:
                videoAspectRatio = 16d / 9d;
                if (displayAspectRatio < videoAspectRatio)
                    // display is taller, letterbox
                    height = width / videoAspectRatio;
                else
                    // display is wider, pillarbox
                    width = height * videoAspectRatio;
                break;
            case 2:
                // In a 1920 × 1080 parent the display ratio 1.78 is not below 4/3, so width
                // becomes 1080 × 4/3 = 1440 with height 1080.
                videoAspectRatio = 4d / 3d;
                if (displayAspectRatio < videoAspectRatio)
                    // display is taller, letterbox
                    height = width / videoAspectRatio;
                else
                    // display is wider, pillarbox
                    width = height * videoAspectRatio;
                break;
            // The comparison is reversed from the fitting modes: a 1920 × 1080 parent with 1.25
            // video gives height 1920 / 1.25 = 1536, larger than the parent, so the surface
            // overflows and is cropped.
            case 3:
                // fill the display, cropping the video
                if (displayAspectRatio > videoAspectRatio)
                    height = width / videoAspectRatio;
                else
                    width = height * videoAspectRatio;
                break;
            default:
                break;
        }

        lp.width = (int) Math.ceil(width * scaleFactor * (double) displayWidth / videoWidth);
        lp.height = (int) Math.ceil(height * scaleFactor * (double) displayHeight / videoHeight);

        videoParams.width = lp.width;
        videoParams.height = lp.height;

        return true;
    }

    /**
     * Clears both applied flags so the next layout pass re-applies the pixel ratio; with resize
     * false the layout waits for a later trigger.
     */
    public void update(boolean resize) {
        ratioApplied = false;
        sizeApplied = false;

        if (resize)
            applyLayout();
    }

    public boolean isSizeApplied() {
        return sizeApplied;
    }

    /**
     * Needs both a surface and a host, and the surface's parent must be a FrameLayout. A parent
     * with zero width or height is logged and skipped.
     */
    protected void applyLayout() {
        SurfaceView sv = this.surface;
        PlayerHost host = this.host;

        if (sv == null || host == null)
            return;

        // Get size of the parent
        final FrameLayout parent = (FrameLayout) sv.getParent();
        if (parent == null) {
            return;
        }

        final int parentWidth = parent.getWidth();
        final int parentHeight = parent.getHeight();

        if (parentWidth * parentHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        final ViewGroup.LayoutParams lp = sv.getLayoutParams();

        final PlaybackController.VideoParams videoParams = new PlaybackController.VideoParams();
        this.sizeApplied = computeLayout(parentWidth, parentHeight, lp, videoParams);

        // The view changes go to the UI thread, and the surface is read again there, so a detach
        // in the meantime turns the action into a no-op. The overlay gets the same params so it
        // covers the video exactly.
        final Runnable action = new Runnable() {

            @Override
            public void run() {
                SurfaceView view = surface;
                if (view == null)
                    return;
                view.setLayoutParams(lp);
                view.invalidate();

                view = overlaySurface;
                if (view != null) {
                    view.setLayoutParams(lp);
                    view.invalidate();
                }
            }
        };

        final PlayerHost uiHost = this.host;
        if (uiHost != null)
            uiHost.runOnUiThread(action);

        // Called at once on this thread, without waiting for the UI action to run.
        controller.setVideoParams(videoParams);
    }

    protected void reset() {
        this.displayWidth = 0;
        this.displayHeight = 0;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.pixelRatio = 1f;
        this.sizeApplied = false;
    }

    public void setAspectRatio(StreamSettings.AspectRatio aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            update(true);
        }
    }

    public void setScaleFactor(float scaleFactor) {
        if (this.scaleFactor != scaleFactor) {
            this.scaleFactor = scaleFactor;
            update(true);
        }
    }

    /**
     * The observer leaves the manager's item observable before the host changes. A null host also
     * detaches both surfaces; a new host registers the observer again.
     */
    public void setHost(PlayerHost host) {
        if (this.host != null)
            PlaybackManager.getInstance().getPlaybackItemObservable().removeObserver(settingsObserver);
        this.host = host;
        if (host == null) {
            detachSurface();
            overlaySurface = null;
        } else {
            PlaybackManager.getInstance().getPlaybackItemObservable().addObserver(settingsObserver);
        }
    }

    /**
     * Only real bound changes trigger a relayout, and removing the queued one first means a burst
     * of changes yields one layout.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight ||
                bottom != oldBottom) {
            handler.removeCallbacks(relayout);
            handler.post(relayout);
        }
    }

    /**
     * Reads aspect mode, scale and decoder mode from the current item's stream settings and
     * remembers the last channel and decoder mode to detect changes.
     */
    private class SettingsObserver implements Observer<PlaybackItem> {
        private StreamSettings.DecoderMode decoderMode;
        private Channel channel;

        @Override
        public void onChanged(@Nullable PlaybackItem item) {
            // With no item, aspect mode and scale return to their defaults without a relayout.
            if (item == null) {
                aspectRatio = StreamSettings.AspectRatio.BEST_FIT;
                scaleFactor = 1f;
                channel = null;
                decoderMode = null;
            } else {
                Channel channel = item.getChannel();
                StreamSettings streamSettings = channel.getStreamSettings();

                StreamSettings.AspectRatio aspectRatio = streamSettings.getAspectRatio();
                // Settings store scale as a percent, so 125 becomes 1.25.
                float scale = streamSettings.getScalePercent() / 100f;

                boolean chanelChanged = !channel.isSameChannel(this.channel);
                if (chanelChanged) {
                    // A different channel clears the stored display and video sizes and pixel
                    // ratio before anything is compared.
                    reset();
                }

                StreamSettings.DecoderMode decoderMode =
                        streamSettings.getDecoderMode(
                                ChromecastService.getInstance((Context) host).isConnected());

                if (SurfaceLayoutController.this.aspectRatio != aspectRatio ||
                        Float.compare(SurfaceLayoutController.this.scaleFactor, scale) != 0 ||
                        chanelChanged ||
                        decoderMode != this.decoderMode) {
                    // A relayout runs only when the aspect mode or scale changed on the same
                    // channel. A channel or decoder-mode change just clears the flags through
                    // update(false) and waits for the next trigger.
                    boolean doApply = (SurfaceLayoutController.this.aspectRatio !=
                            aspectRatio || SurfaceLayoutController.this.scaleFactor != scale) &&
                            !chanelChanged;

                    SurfaceLayoutController.this.aspectRatio = aspectRatio;
                    SurfaceLayoutController.this.scaleFactor = scale;
                    this.channel = channel;
                    this.decoderMode = decoderMode;
                    update(doApply);
                }
            }
        }

    }
}
