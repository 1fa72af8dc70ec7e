package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.media.MediaPlayer;
import android.view.SurfaceView;

import ru.bellevio.android.iptv.common.player.SurfaceLayoutController;

/**
 * Sizes MediaPlayerEngine's surface from the video size MediaPlayer reports, as
 * VoutLayoutController does for LibVLC. The whole frame is visible, so the display size is the
 * video size.
 */
class VideoSizeListener extends SurfaceLayoutController implements MediaPlayer.OnVideoSizeChangedListener {

    VideoSizeListener(MediaPlayerEngine engine) {
        super(engine);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // 0x0 means no video, or a size not known yet.
        if (width * height == 0) {
            return;
        }
        videoWidth = displayWidth = width;
        videoHeight = displayHeight = height;
        update(true);
    }

    @Override
    public void reset() {
        super.reset();
    }

    void setSurface(SurfaceView view) {
        if (view != null) {
            attachSurface(view);
        } else {
            detachSurface();
        }
    }

    void setRate(float rate) {
        setScaleFactor(rate);
    }
}
