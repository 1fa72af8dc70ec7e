/*
 * Checks that a PlaybackItem and its Channel survive writeTo and fromIntent with their settings
 * intact. It also checks that catchup options turn a live address into an archive address that
 * survives the Intent too. Last, it checks how fromIntent and ChannelValidator treat a bare
 * address or none at all. Each round trip writes into a fresh Intent and reads back with the
 * application context.
 */
package ru.bellevio.android.iptv.common.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import epg.core.model.program.ProgramInfo;
import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackItemIntentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void itemSurvivesAnIntent() {
        // The two decoder-mode slots differ, so the round trip shows that getDecoderMode(true)
        // reads the second, HARDWARE; scale 120 and subtitle track 1 are read back below.
        StreamSettings settings = new StreamSettings(StreamSettings.DecoderMode.SOFTWARE,
                StreamSettings.DecoderMode.HARDWARE, StreamSettings.AspectRatio.RATIO_4_3, 120, 2, 1);
        Channel channel = new Channel(7, 42, "http://127.0.0.1/a.m3u8", "http://127.0.0.1/a.m3u8",
                "News", true, "One", 5, 3, "one.tv", "One TV", 2, "http://127.0.0.1/one.png",
                "agent", null, true, settings, new CatchupInfo(ImportMode.SHIFT, null, 3), null);
        PlaybackItem item = new PlaybackItem(Uri.parse("http://127.0.0.1/a.m3u8"), channel);
        // The start position travels in the Intent and comes back from getPosition as a Long.
        item.setStartPosition(1500);

        Intent intent = new Intent();
        item.writeTo(intent);
        PlaybackItem back = PlaybackItem.fromIntent(intent, context);

        assertEquals(item, back);
        assertEquals(Long.valueOf(1500), back.getPosition());
        Channel c = back.getChannel();
        assertEquals("News", c.getCategory());
        assertTrue(c.isFavorites() && c.isProtected());
        assertEquals(5, c.getNumber());
        // hasSameTvg is checked against the original channel object, not against a single field.
        assertTrue(c.hasSameTvg(channel));
        assertEquals("agent", c.getUserAgent());
        assertEquals(StreamSettings.DecoderMode.HARDWARE, c.getStreamSettings().getDecoderMode(true));
        assertEquals(StreamSettings.AspectRatio.RATIO_4_3, c.getStreamSettings().getAspectRatio());
        assertEquals(120, c.getStreamSettings().getScale());
        assertEquals(1, c.getStreamSettings().getSubtitleTrack());
        assertEquals(ImportMode.SHIFT, c.getCatchupSettings().getType());
    }

    @Test
    public void catchupOptionsBuildTheArchiveAddressAndTravelAlong() {
        StreamSettings settings = new StreamSettings(StreamSettings.DecoderMode.AUTO,
                StreamSettings.DecoderMode.AUTO, StreamSettings.AspectRatio.BEST_FIT, 100, -1, -1);
        Channel live = new Channel(1, 2, "http://127.0.0.1:8080/live/user/pass/77.ts",
                "http://127.0.0.1:8080/live/user/pass/77.ts", null, false, "Two", 2, 0, null, null,
                0, null, null, null, false, settings, null, null);
        // A fixed start keeps the address the same on each run. The program runs from start to
        // start + 1,800,000 ms, which is 30 minutes, and the address is expected to hold 30 after
        // the credentials.
        long start = 1_700_000_000_000L;
        CatchupOptions options = new CatchupOptions(ImportMode.XTREAM_CODES, 3, null, "list",
                start + 7_200_000L, start, new ProgramInfo(start, start + 1_800_000L, "News", 9));
        // withCatchupOptions returns a new channel: live keeps no options, and its getUrl(true)
        // equals its plain address.
        Channel archive = live.withCatchupOptions(options);

        assertNull(live.getCatchupOptions());
        assertEquals(live.getUrl(), live.getUrl(true));
        String url = archive.getUrl(true);
        // The archive address keeps the host, port, user and password, swaps the live path for
        // timeshift, and ends in stream id 77 with an m3u8 extension.
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/timeshift/user/pass/30/"));
        assertTrue(url, url.endsWith("/77.m3u8"));

        Intent intent = new Intent();
        archive.writeTo(intent);
        // Reading the channel back must rebuild the same archive address, so the options travel in
        // the Intent.
        assertEquals(url, Channel.fromIntent(intent, context).getUrl(true));
    }

    @Test
    public void bareAddressGivesTemporaryChannelAndNoAddressGivesNothing() {
        // An ACTION_VIEW Intent carrying only a udp address gives a temporary channel named after
        // its last path segment.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("udp://239.0.0.1:1234/stream"));
        PlaybackItem item = PlaybackItem.fromIntent(view, context);
        assertTrue(item.getChannel().isTemporary());
        assertEquals("stream", item.getChannel().getName());

        // An Intent with no data gives null, and normalize rejects an item whose address has no
        // scheme.
        assertNull(PlaybackItem.fromIntent(new Intent(), context));
        assertNull(ChannelValidator.normalize(new PlaybackItem(Uri.parse("no-scheme"), item.getChannel())));
    }
}
