/*
 * Checks that content URIs are built from the authority held in IptvContract.uris and that the
 * static accessors all return that one instance. The field is replaced for the test and put back
 * afterwards, so other tests see the original.
 */
package ru.bellevio.android.iptv.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderUrisTest {

    /**
     * Captured when the test instance is built, before the test replaces the field, so restore can
     * put it back.
     */
    private final ProviderUris attached = IptvContract.uris;

    @After
    public void restore() {
        IptvContract.uris = attached;
    }

    @Test
    public void urisComeFromTheProviderAuthority() {
        // As IptvProvider.attachInfo does with the manifest authority.
        IptvContract.uris = new ProviderUris("test.iptv.provider");
        // getInstance, get and builder must all return the object placed in IptvContract.uris.
        ProviderUris uris = ProviderUris.getInstance();

        assertSame(uris, ProviderUris.get());
        assertSame(uris, ProviderUris.builder());
        assertEquals("content://test.iptv.provider/playlists", uris.getPlaylistsUri().toString());
        // A single playlist's URI adds its numeric id as one more path segment, e.g. 12 gives
        // /playlists/12.
        assertEquals("content://test.iptv.provider/playlists/12", uris.getPlaylistUri(12).toString());
        assertEquals("content://test.iptv.provider/channel_preferences_import_export",
                uris.getFavoriteChannelsUri().toString());
        // Three spellings name the tvg_sources table.
        assertEquals("content://test.iptv.provider/tvg_sources", uris.getUrlsUri().toString());
        assertEquals(uris.getTvgSourcesUri(), uris.playlistsByUrl());
        assertEquals(uris.getUdpProxiesUri(), uris.getProxiesUri());
    }
}
