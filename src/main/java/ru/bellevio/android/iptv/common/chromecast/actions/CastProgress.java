package ru.bellevio.android.iptv.common.chromecast.actions;

import com.google.android.gms.cast.framework.media.d_2;

import ru.bellevio.android.iptv.common.player.control.PlaybackPosition;
import ru.bellevio.android.iptv.common.player.control.PositionHelper;

/**
 * Holds the last position and duration passed to b. Both are -1 until the first update and after
 * reset.
 */
public class CastProgress implements PlaybackPosition, d_2.d_3 {

    private long position = -1;
    private long duration = -1;

    public CastProgress() {
    }

    @Override
    public boolean isSeekable() {
        return PositionHelper.isSeekable(this);
    }

    @Override
    public void b(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }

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
