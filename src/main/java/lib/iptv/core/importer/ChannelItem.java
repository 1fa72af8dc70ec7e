/*
 * A value object that cannot be changed, carrying one parsed playlist entry from M3uParser to the
 * import callback.
 */
package lib.iptv.core.importer;

import lib.iptv.core.catchup.CatchupInfo;

/**
 * One playlist entry as the parser read it.
 */
public class ChannelItem {

    private final String uri;
    private final int number;
    private final String name;
    private final String[] categories;
    private final String icon;
    private final String tvgId;
    private final String tvgName;
    private final int tvgShift;
    private final String userAgent;
    private final CatchupInfo catchup;

    /**
     * Fields are stored as given; the categories array is kept by reference, so later changes to
     * it show through getCategories.
     */
    public ChannelItem(String uri, int number, String name, String[] categories, String icon,
                       String tvgId, String tvgName, int tvgShift, String userAgent, CatchupInfo catchup) {
        this.uri = uri;
        this.number = number;
        this.name = name;
        this.categories = categories;
        this.icon = icon;
        this.tvgId = tvgId;
        this.tvgName = tvgName;
        this.tvgShift = tvgShift;
        this.userAgent = userAgent;
        this.catchup = catchup;
    }

    public String getUri() {
        return uri;
    }

    /**
     * M3uParser sets this from tvg-chno when that is above 0, and otherwise from the entry's
     * 1-based position in the playlist.
     */
    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null; empty when the entry has no group.
     */
    public String[] getCategories() {
        return categories;
    }

    public String getIcon() {
        return icon;
    }

    public String getTvgId() {
        return tvgId;
    }

    /**
     * M3uParser fills this with the display name when tvg-name is missing or empty, so it is never
     * empty for parsed entries.
     */
    public String getTvgName() {
        return tvgName;
    }

    /**
     * Whole hours; 0 when the attribute is absent or unreadable.
     */
    public int getTvgShift() {
        return tvgShift;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Null when the entry has no catch-up attributes.
     */
    public CatchupInfo getCatchup() {
        return catchup;
    }
}
