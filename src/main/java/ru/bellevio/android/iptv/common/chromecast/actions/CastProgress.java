/*
 * Serves as the cast player's position source by storing the progress the media client reports.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;
import ru.bellevio.android.iptv.common.player.control.PositionHelper;

/**
 * Holds the last position and duration passed to onProgressUpdated. Both are -1 until the first
 * update and after reset.
 */
public class CastProgress implements PlaybackPosition, RemoteMediaClient.ProgressListener {

    private long position = -1;
    private long duration = -1;

    public CastProgress() {
    }

    @Override
    public boolean isSeekable() {
        // Seekability is delegated to PositionHelper, passing this object.
        return PositionHelper.isSeekable(this);
    }

    @Override
    public void onProgressUpdated(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }

    /**
     * Package-private: CastPlayer calls it at each start and stop and whenever a media client is
     * unbound.
     */
    void reset() {
        duration = -1;
        position = -1;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getPosition() {
        return position;
    }
}
