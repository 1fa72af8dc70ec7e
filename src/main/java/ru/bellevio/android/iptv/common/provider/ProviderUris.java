package ru.bellevio.android.iptv.common.provider;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Content URIs of IptvProvider, all built from the authority the provider was attached with.
 * The one instance is IptvContract.uris, set in IptvProvider.attachInfo.
 */
public class ProviderUris {

    private final Uri base;

    public ProviderUris(String authority) {
        base = new Uri.Builder().scheme("content").authority(authority).build();
    }

    public static ProviderUris getInstance() {
        return IptvContract.uris;
    }

    public static ProviderUris get() {
        return getInstance();
    }

    public static ProviderUris getBuilder() {
        return getInstance();
    }

    public static ProviderUris builder() {
        return getInstance();
    }

    /**
     * Each call builds a new Uri from base instead of caching one.
     */
    private Uri path(String path) {
        return Uri.withAppendedPath(base, path);
    }

    public Uri getPlaylistsUri() {
        return path("playlists");
    }

    public Uri getPlaylists() {
        return getPlaylistsUri();
    }

    public Uri playlists() {
        return getPlaylistsUri();
    }

    public Uri getPlaylistUri(long id) {
        return ContentUris.withAppendedId(getPlaylistsUri(), id);
    }

    public Uri getChannelsUri() {
        return path("channels");
    }

    public Uri channels() {
        return getChannelsUri();
    }

    public Uri getCategoriesUri() {
        return path("categories");
    }

    public Uri getChannelPreferencesUri() {
        return path("channel_preferences");
    }

    /**
     * The import/export table takes a name or a URL key alone (backup import sends only one).
     */
    public Uri getFavoriteChannelsUri() {
        return path("channel_preferences_import_export");
    }

    public Uri getVideoPreferencesUri() {
        return path("video_preferences");
    }

    public Uri getTvgSourcesUri() {
        return path("tvg_sources");
    }

    /**
     * Same URI as getTvgSourcesUri; "tvg_urls" from getTvgUrls is a different path.
     */
    public Uri getUrlsUri() {
        return getTvgSourcesUri();
    }

    public Uri playlistsByUrl() {
        return getTvgSourcesUri();
    }

    public Uri getTvgUrls() {
        return path("tvg_urls");
    }

    public Uri getUdpProxiesUri() {
        return path("udp_proxies");
    }

    /**
     * Same URI as getUdpProxiesUri.
     */
    public Uri getProxiesUri() {
        return getUdpProxiesUri();
    }
}
