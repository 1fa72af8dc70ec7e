package lib.iptv.core.importer;

/**
 * What a playlist says about itself in its header: the EPG (XMLTV) URLs.
 */
public class ImportSource {

    private final String[] tvgUrls;

    public ImportSource(String[] tvgUrls) {
        this.tvgUrls = tvgUrls;
    }

    /**
     * Never null; empty when the header names no EPG URL.
     */
    public String[] getTvgUrls() {
        return tvgUrls;
    }
}
