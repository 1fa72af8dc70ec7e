/*
 * Holds a parsed configuration as plain lists of entries that XmlConfigParser fills by writing the
 * package-private fields directly. The getters hand out the live lists themselves, and warnings
 * are collected separately through addWarning.
 */
package lib.iptv.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * What XmlConfigParser read from an IptvConfig file, as ConfigValidator applies it.
 */
public class ParsedConfig {

    /**
     * Fields are set as XmlConfigParser reads them. name, url and catchupTemplate are null when
     * their child elements are absent, and accessTime and catchupDays are 0.
     */
    public static class PlaylistEntry {
        String name;
        String url;
        long accessTime;
        // -1 when the file has no CatchupType: the validator then autodetects.
        int catchupType = -1;
        String catchupTemplate;
        int catchupDays;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public long getAccessTime() {
            return accessTime;
        }

        public int getCatchupType() {
            return catchupType;
        }

        public String getCatchupTemplate() {
            return catchupTemplate;
        }

        public int getCatchupDays() {
            return catchupDays;
        }
    }

    /** An EPG source: its URL and whether it is enabled. */
    public static class PlaylistRef {
        String content;
        boolean active;

        public String getContent() {
            return content;
        }

        public boolean isActive() {
            return active;
        }
    }

    /** ConfigWriter writes no categories, so the parser never fills this list. */
    public static class CategoryEntry {
    }

    /**
     * port and type are 0 when the file has no value, and type is kept as the raw number from the
     * file.
     */
    public static class ProxyEntry {
        String name;
        String host;
        int port;
        int type;
        boolean active;

        public String getName() {
            return name;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public int getType() {
            return type;
        }

        public boolean isActive() {
            return active;
        }
    }

    /**
     * Channel preferences; unlike the other entries the fields are public, and favorite and sortId
     * are 0 when absent.
     */
    public static class ChannelEntry {
        public String name;
        public String url;
        public int favorite;
        public int sortId;
    }

    final List<PlaylistEntry> playlists = new ArrayList<>();
    final List<PlaylistRef> playlistRefs = new ArrayList<>();
    final List<ProxyEntry> proxies = new ArrayList<>();
    final List<ChannelEntry> channels = new ArrayList<>();
    /**
     * Set from the active attribute of the UdpProxies element itself; false when that element is
     * missing.
     */
    boolean proxyEnabled;
    private final List<String> warnings = new ArrayList<>();

    public List<String> getWarnings() {
        return warnings;
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public List<PlaylistEntry> getPlaylists() {
        return playlists;
    }

    /**
     * Returns Long.MIN_VALUE when there are no playlists; access times 5 and 9 give 9.
     */
    public long getMaxAccessTime() {
        long max = Long.MIN_VALUE;
        for (PlaylistEntry entry : playlists) {
            max = Math.max(max, entry.accessTime);
        }
        return max;
    }

    /**
     * Mirrors getMaxAccessTime: it returns Long.MAX_VALUE with no playlists, and times 5 and 9
     * give 5.
     */
    public long getMinAccessTime() {
        long min = Long.MAX_VALUE;
        for (PlaylistEntry entry : playlists) {
            min = Math.min(min, entry.accessTime);
        }
        return min;
    }

    public List<PlaylistRef> getPlaylistRefs() {
        return playlistRefs;
    }

    /**
     * Returns a new empty list on each call, so adding to it changes nothing stored here.
     */
    public List<CategoryEntry> getCategories() {
        return new ArrayList<>();
    }

    public List<ProxyEntry> getProxies() {
        return proxies;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public List<ChannelEntry> getChannels() {
        return channels;
    }
}
