package ru.bellevio.android.iptv.common.loader;

import androidx.annotation.Nullable;

/**
 * A TV guide source to add: its URL (or content URI) and display name.
 */
public class ChannelsLoadTask {

    public final long id;
    public final String url;
    public final String name;
    public final Long playlistId;

    /**
     * @param id         tvg_sources row id, -1 for a source not stored yet
     * @param playlistId playlist the source comes with, null for a user source
     */
    public ChannelsLoadTask(long id, String url, @Nullable String name, @Nullable Long playlistId) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.playlistId = playlistId;
    }

    public static ChannelsLoadTask fromUrl(String url) {
        return new ChannelsLoadTask(-1L, url, null, null);
    }

    /**
     * Reads the text a configuration backup stores for a source (its Url element).
     */
    public static ChannelsLoadTask parse(String content) {
        return fromUrl(content.trim());
    }
}
