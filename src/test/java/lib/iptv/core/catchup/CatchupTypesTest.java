/*
 * Tests how playlist and channel catch-up settings merge, and how ImportMode values map to codes
 * and M3U strings.
 */
package lib.iptv.core.catchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CatchupTypesTest {

    @Test
    public void channelValuesOverrideThePlaylists() {
        CatchupInfo playlist = new CatchupInfo(ImportMode.APPEND, "?utc={utc}", 7);

        assertNull(CatchupInfo.merge(null, null));
        // With no channel settings, the playlist's object itself is returned.
        assertSame(playlist, CatchupInfo.merge(playlist, null));
        // Unset channel values (autodetect, no template, no days) keep the playlist's.
        assertEquals(playlist, CatchupInfo.merge(playlist, new CatchupInfo(ImportMode.AUTODETECT, null, 0)));
        // An empty template counts as unset, like null, so the playlist's template is kept, while
        // the mode and a non-zero day count replace the playlist's values.
        assertEquals(new CatchupInfo(ImportMode.FLUSSONIC, "?utc={utc}", 3),
                CatchupInfo.merge(playlist, new CatchupInfo(ImportMode.FLUSSONIC, "", 3)));
    }

    @Test
    public void codesAreStableAndAboveZero() {
        Set<Integer> codes = new HashSet<>();
        for (ImportMode mode : ImportMode.values()) {
            // 0 is "none" in a backup and -1 "no source" in intents and parcels.
            assertTrue(mode.getCode() > 0);
            // Ids must be unique across modes, and every code must map back to its mode through
            // fromValue.
            assertTrue(codes.add(mode.getId()));
            assertSame(mode, ImportMode.fromValue(mode.getCode()));
        }
        // Neither reserved value resolves to a mode.
        assertNull(ImportMode.fromId(0));
        assertNull(ImportMode.fromId(-1));
    }

    @Test
    public void parsesM3uCatchupValues() {
        assertSame(ImportMode.APPEND, ImportMode.fromString("append"));
        // Matching trims spaces and ignores case, and several spellings, such as flussonic-hls and
        // fs, name one mode.
        assertSame(ImportMode.DEFAULT, ImportMode.fromString(" Default "));
        assertSame(ImportMode.FLUSSONIC, ImportMode.fromString("flussonic-hls"));
        assertSame(ImportMode.FLUSSONIC, ImportMode.fromString("fs"));
        assertSame(ImportMode.XTREAM_CODES, ImportMode.fromString("xc"));
        assertSame(ImportMode.SHIFT, ImportMode.fromString("shift"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownValueThrows() {
        ImportMode.fromString("archive");
    }
}
