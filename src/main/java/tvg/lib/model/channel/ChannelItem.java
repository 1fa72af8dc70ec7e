package tvg.lib.model.channel;

import tvg.lib.model.program.TvgChannel;

/**
 * A playlist channel whose schedule is shown.
 */
public interface ChannelItem extends TvgChannel {
}
