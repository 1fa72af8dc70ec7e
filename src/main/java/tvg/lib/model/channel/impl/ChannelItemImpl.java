package tvg.lib.model.channel.impl;

import java.util.Objects;

import lib.iptv.core.catchup.CatchupInfo;
import tvg.lib.model.channel.ChannelItem;

/**
 * A channel row reduced to what the guide uses. Two channels with the same guide keys and shift
 * are equal, so they share one guide lookup.
 */
public class ChannelItemImpl implements ChannelItem {

    private final String name;
    private final String tvgId;
    private final String tvgName;
    private final int tvgShift;

    /** The url, logo, stream and catch-up arguments are not needed by the guide. */
    public ChannelItemImpl(int number, String name, String url, String logo, String tvgId, String tvgName,
                           int tvgShift, Object streamFormat, Object streamOptions, CatchupInfo catchup) {
        this.name = name;
        this.tvgId = tvgId;
        this.tvgName = tvgName;
        this.tvgShift = tvgShift;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTvgId() {
        return tvgId;
    }

    @Override
    public String getTvgName() {
        return tvgName;
    }

    @Override
    public int getTvgShift() {
        return tvgShift;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelItemImpl)) {
            return false;
        }
        ChannelItemImpl other = (ChannelItemImpl) o;
        return tvgShift == other.tvgShift && Objects.equals(name, other.name)
                && Objects.equals(tvgId, other.tvgId) && Objects.equals(tvgName, other.tvgName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, tvgId, tvgName, tvgShift);
    }
}
