package lib.iptv.core.importer;

import java.util.List;

/**
 * Callbacks of a playlist import.
 */
public final class ImportEvents {

    private ImportEvents() {
    }

    /**
     * Called as connect once, insertChannels once per batch, then finishImport once.
     */
    public interface ImportCallback {
        void connect();

        void insertChannels(List<ChannelItem> batch);

        void finishImport(ImportSource source);
    }
}
