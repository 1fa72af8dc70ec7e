package lib.core.data.tvg.cache;

import tv.core.data.tvg.model.TvgRequest;

/**
 * What is known of one guide source between imports: its url, the Last-Modified time of the
 * imported data (server header or file time) and when it was last imported.
 */
public class CacheEntry implements TvgRequest {

    private final String url;
    private long lastModified;
    private final long updated;

    CacheEntry(String url, long lastModified, long updated) {
        this.url = url;
        this.lastModified = lastModified;
        this.updated = updated;
    }

    public String getUrl() {
        return url;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public long getStartTime() {
        return updated;
    }
}
