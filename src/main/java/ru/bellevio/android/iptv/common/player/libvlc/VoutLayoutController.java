/*
 * Sizes the LibVLC video output inside its view as a SurfaceLayoutController. onNewVideoLayout
 * stores the decoded size and sample aspect ratio and calls update. Player events and
 * refreshLayout, which PlayerEventHandler calls on each TimeChanged, also call update until the
 * size has been applied. computeLayout leaves layout to the superclass when the video size is
 * known outside picture-in-picture. Otherwise it fills the parent and writes the view size, scale
 * and aspect ratio into VideoParams.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.view.ViewGroup;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import ru.bellevio.android.iptv.common.player.PlaybackController.VideoParams;
import ru.bellevio.android.iptv.common.player.SurfaceLayoutController;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.event.PlayerEventListener;

class VoutLayoutController extends SurfaceLayoutController implements IVLCVout.OnNewVideoLayoutListener, PlayerEventListener, IVLCVout.Callback {

    /** While set, new video layouts from LibVLC are ignored. */
    private boolean layoutFrozen;

    /**
     * scaleToFit later reads the video track from this.controller cast back to
     * VlcPlaybackController.
     */
    VoutLayoutController(VlcPlaybackController videoView) {
        super(videoView);
    }

    /**
     * Multiplies videoParams.scale so the track fills the view, cropping, when crop is true, or
     * fits inside it when false. For a 1920x1080 view and a 640x480 track, the factor is 3.0 with
     * crop and 2.25 without. Returns false without a track or with a zero dimension.
     */
    private boolean scaleToFit(VideoParams videoParams, boolean crop) {
        float viewWidth = videoParams.width;
        float viewHeight = videoParams.height;
        IMedia.VideoTrack track = ((VlcPlaybackController) this.controller).getVideoTrack();
        if (track == null) {
            return false;
        }
        int width = track.width;
        int height = track.height;
        if (width * height == 0) {
            return false;
        }
        int orientation = track.orientation;
        // Orientation values 5 and 6 swap width and height before any ratio is taken.
        if (orientation == 5 || orientation == 6) {
            int swap = height;
            height = width;
            width = swap;
        }
        // A non-square sample ratio stretches only the width, e.g. 720 wide with sar 16/15 becomes
        // 768.
        float trackWidth = track.sarNum != track.sarDen ? width * track.sarNum / track.sarDen : width;
        float trackHeight = height;
        // The width ratio is used when crop equals whether the view's aspect is at least the
        // track's, otherwise the height ratio; crop fills the view, no crop fits inside it.
        float factor = crop == (viewWidth / viewHeight >= trackWidth / trackHeight) ? viewWidth / trackWidth : viewHeight / trackHeight;
        videoParams.scale *= factor;
        return true;
    }

    /**
     * A scale of exactly 1.0 is kept. Any other value is multiplied by the fit-inside factor, e.g.
     * 0.5 becomes 1.125 for scaleToFit's example view and track.
     */
    private boolean applyScale(VideoParams videoParams) {
        return Float.compare(1.0f, videoParams.scale) != 0 ? scaleToFit(videoParams, false) : true;
    }

    @Deprecated
    public void setLayoutFrozen(boolean frozen) {
        this.layoutFrozen = frozen;
    }

    @Override
    protected boolean computeLayout(int width, int height, ViewGroup.LayoutParams layoutParams, VideoParams videoParams) {
        int f = this.videoWidth * this.videoHeight;
        int i = f != 0 ? 1 : 0;
        // Runs while either video dimension is 0 or the host is in picture-in-picture mode.
        if (i == 0 || host.isInPictureInPictureMode()) {
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the surface fills its parent both
            // ways.
            layoutParams.width = -1;
            layoutParams.height = -1;
            videoParams.width = width;
            videoParams.height = height;
            videoParams.scale = this.scaleFactor;
            // Ordinal 0 forces no ratio, 1 and 2 force 16:9 and 4:3, 3 crops to fill, and any
            // other returns false. Ordinals 0 to 2 then pass through applyScale.
            switch (this.aspectRatio.ordinal()) {
                case 0:
                    break;
                case 1:
                    videoParams.aspectRatio = "16:9";
                    break;
                case 2:
                    videoParams.aspectRatio = "4:3";
                    break;
                case 3:
                    return scaleToFit(videoParams, true);
                default:
                    return false;
            }
            return applyScale(videoParams);
        }
        // With a known size outside picture-in-picture, the superclass computes the layout and
        // this returns true.
        super.computeLayout(width, height, layoutParams, videoParams);
        return true;
    }

    @Override
    public void onPlayerEvent(PlayerEvent playerEvent) {
        // Ordinal 2 updates unless the layout is frozen; ordinal 7 updates only while the video
        // size is still unknown.
        switch (playerEvent.ordinal()) {
            case 2:
                if (!this.layoutFrozen) {
                    update(true);
                    if (!isSizeApplied()) {
                        this.layoutFrozen = false;
                        return;
                    }
                    return;
                }
                return;
            case 7:
                if (this.videoWidth * this.videoHeight == 0) {
                    update(true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout iVLCVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (this.layoutFrozen) {
            return;
        }
        // Zero-size layouts are dropped, so the last known size is kept.
        if (width * height != 0) {
            this.videoWidth = width;
            this.videoHeight = height;
            this.displayWidth = visibleWidth;
            this.displayHeight = visibleHeight;
            double d = (double) sarNum;
            double d2 = (double) sarDen;
            Double.isNaN(d);
            Double.isNaN(d2);
            d = d / d2;
            // pixelRatio changes only for a non-square sample ratio, e.g. 4/3 gives about 1.333; a
            // 1:1 report keeps the previous ratio.
            if (Double.compare(d, 1.0d) != 0) {
                this.pixelRatio = d;
            }
            update(true);
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout iVLCVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout iVLCVout) {
        reset();
    }

    void refreshLayout() {
        // Updates only until the size is applied, so later time updates cost just this check.
        if (!isSizeApplied() && !this.layoutFrozen) {
            update(true);
            if (!isSizeApplied()) {
                this.layoutFrozen = false;
            }
        }
    }
}
