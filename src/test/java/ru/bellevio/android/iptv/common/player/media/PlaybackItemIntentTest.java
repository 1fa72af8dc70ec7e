package ru.bellevio.android.iptv.common.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackItemIntentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void itemSurvivesAnIntent() {
        StreamSettings settings = new StreamSettings(StreamSettings.DecoderMode.SOFTWARE,
                StreamSettings.DecoderMode.HARDWARE, StreamSettings.AspectRatio.RATIO_4_3, 120, 2, 1);
        Channel channel = new Channel(7, 42, "http://127.0.0.1/a.m3u8", "http://127.0.0.1/a.m3u8",
                "News", true, "One", 5, 3, "one.tv", "One TV", 2, "http://127.0.0.1/one.png",
                "agent", null, true, settings);
        PlaybackItem item = new PlaybackItem(Uri.parse("http://127.0.0.1/a.m3u8"), channel);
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
        assertTrue(c.hasSameTvg(channel));
        assertEquals("agent", c.getUserAgent());
        assertEquals(StreamSettings.DecoderMode.HARDWARE, c.getStreamSettings().getDecoderMode(true));
        assertEquals(StreamSettings.AspectRatio.RATIO_4_3, c.getStreamSettings().getAspectRatio());
        assertEquals(120, c.getStreamSettings().getScale());
        assertEquals(1, c.getStreamSettings().getSubtitleTrack());
    }

    @Test
    public void bareAddressGivesTemporaryChannelAndNoAddressGivesNothing() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("udp://239.0.0.1:1234/stream"));
        PlaybackItem item = PlaybackItem.fromIntent(view, context);
        assertTrue(item.getChannel().isTemporary());
        assertEquals("stream", item.getChannel().getName());

        assertNull(PlaybackItem.fromIntent(new Intent(), context));
        assertNull(ChannelValidator.normalize(new PlaybackItem(Uri.parse("no-scheme"), item.getChannel())));
    }
}
