package ru.bellevio.android.iptv.common.provider;

/**
 * Contract of IptvProvider: its URIs and the columns of its "preferences" rows.
 */
public final class IptvContract {

    /**
     * Set by IptvProvider.attachInfo from the provider's authority.
     */
    public static ProviderUris uris;

    private IptvContract() {
    }

    public static final class ProviderColumns {
        /**
         * Columns of the "preferences" rows: id, preference key, value as text.
         */
        public static final String[] PROJECTION = {"_id", "key", "value"};

        private ProviderColumns() {
        }
    }
}
