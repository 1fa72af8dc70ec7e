/*
 * Drives a channel through PlaybackService end to end under Robolectric, and checks how the
 * decoder mode shapes IptvMedia. setUp fetches the service only after the main looper has answered
 * its binding. It then drains the playback looper, so each test starts after the service's first
 * player choice, with a listener collecting PlayerEvents. The playback test polls with await,
 * which moves the main looper's clock along with real sleeps. It reuses one controller for a live
 * channel and then a film. tearDown gives the service a null source after each test.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.Media;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.libvlc.IptvMedia;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcManager;
import ru.bellevio.android.iptv.common.player.libvlc.VlcPlaybackController;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.media.StreamSettings.DecoderMode;

/** A channel played by VLC (on the LibVLC stand-in) through PlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class VlcPlaybackTest {

    /**
     * Filled from the dispatcher's listener callback while await reads it; the copy-on-write list
     * lets reads and additions overlap.
     */
    private final List<PlayerEvent> events = new CopyOnWriteArrayList<>();
    private PlaybackService service;

    /**
     * Both decoder-mode slots get the same mode, so the player sees that mode whichever slot it
     * reads. audioTrack fills the audio-track slot: the live case passes -1, and the film passes 1
     * to pick the second entry.
     */
    static Channel channel(Uri uri, DecoderMode mode, int audioTrack) {
        StreamSettings settings = new StreamSettings(mode, mode, StreamSettings.AspectRatio.BEST_FIT, 100, audioTrack, -1);
        return new Channel(1, 1, uri.toString(), uri.toString(), null, false, "One", 1, 0, null, null, 0,
                null, "TestAgent", null, false, settings, null, null);
    }

    /**
     * Polls the condition up to 1000 times, 10 ms apart: about 10 seconds of real time and 10
     * seconds of looper time. If the condition is still false, the test fails; if it is already
     * true, await returns at once.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The clock moves with the wait, so the player's time and delayed commands move too.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() {
        PlaybackManager.getInstance().setPlaylist(Playlist.newBuilder().setId(1).setName("Test").build());
        // The application's binding to the service is answered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        service = PlaybackServiceHolder.getService();
        // the service's first choice of player runs on its looper; the test starts after it
        shadowOf(PlaybackService.getPlaybackLooper()).idle();
        // Played in the background, so no video surface is waited for.
        service.keepAlive.set(true);
        // Added last, so the events from the first player choice drained above are not recorded
        // and events holds only what the test causes.
        service.getEventDispatcher().addListener(events::add);
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test, failed ones included, and it passes a null source to
        // the service the test started.
        service.prepareSource(null);
    }

    @Test
    public void channelPlaysPausesSeeksSelectsTrackAndStops() throws Exception {
        // A live channel: Opening, then Playing, reach the service's listeners (the player UI's).
        Uri live = Uri.parse(ScreenTestSupport.stream("/live/one.ts"));
        service.startSource(new PlaybackItem(live, channel(live, DecoderMode.SOFTWARE, -1)), true, null);
        // Taken once and reused for the film below, so the test expects the same controller to
        // serve the second source.
        PlaybackController player = service.getPlayer();
        assertTrue(player instanceof VlcPlaybackController);
        // The order check waits for VisualPlaying first, so the earlier events have had time to
        // arrive.
        await(() -> events.contains(PlayerEvent.VisualPlaying));
        assertTrue(events.indexOf(PlayerEvent.Opening) < events.indexOf(PlayerEvent.Playing));
        // the state is kept on the playback thread
        await(() -> player.getState() == PlaybackController.PlaybackState.PLAYING);

        // pause and play return before the state changes, so each is followed by its own wait.
        player.pause();
        await(() -> player.getState() == PlaybackController.PlaybackState.PAUSED);
        player.play();
        await(() -> player.getState() == PlaybackController.PlaybackState.PLAYING);

        // A film whose channel keeps the second audio track as its choice.
        Uri film = Uri.parse(ScreenTestSupport.stream("/vod/film.ts"));
        // Gives the film a length of 600000, two audio tracks (English and German) and an empty
        // second list; the seek target 300000 below is half that length.
        Media.describe(film, 600000, new String[] {"English", "German"}, new String[0]);
        // Cleared so that the VisualPlaying left from the live channel cannot end the next wait.
        events.clear();
        // Audio track 1 is the second entry, German.
        service.startSource(new PlaybackItem(film, channel(film, DecoderMode.SOFTWARE, 1)), true, null);
        await(() -> events.contains(PlayerEvent.VisualPlaying));

        AtomicReference<PlaybackController.TrackSelection> audio = new AtomicReference<>();
        // The promise is read again on each poll, since a selection may not be pending yet. The
        // AtomicReference carries the value out of the callback, and the wait ends only when the
        // selected index is 1.
        await(() -> {
            player.pendingPromise().thenAccept(o -> audio.set((PlaybackController.TrackSelection) o));
            return audio.get() != null && audio.get().selected == 1;
        });
        assertTrue(((String) audio.get().tracks.get(1)).contains("German"));

        player.startSeek(300000, System.currentTimeMillis());
        // Both parts are needed: the seek must no longer be pending, and the reported position
        // must have reached the 300000 target.
        await(() -> !player.hasPendingSeek() && player.getPlaybackPosition().getPosition() >= 300000);

        player.stop();
        await(() -> events.contains(PlayerEvent.Stopped));
        // Stopped has already arrived by this point, so IDLE is asserted directly, without a wait.
        assertEquals(PlaybackController.PlaybackState.IDLE, player.getState());
    }

    @Test
    public void decoderModeSetsTheMediaOptions() {
        // The media are only built, never played, so the local address needs no server behind it.
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("http://127.0.0.1/live/one.ts");

        IptvMedia software = new IptvMedia(LibVlcManager.getInstance(context), context,
                new PlaybackItem(uri, channel(uri, DecoderMode.SOFTWARE, -1)));
        IptvMedia hardware = new IptvMedia(LibVlcManager.getInstance(context), context,
                new PlaybackItem(uri, channel(uri, DecoderMode.HARDWARE_PLUS, -1)));

        assertTrue(software.getOptions().contains(":codec=all"));
        assertTrue(hardware.getOptions().contains(":codec=mediacodec_ndk,all"));
        assertTrue(hardware.getHwDecoderEnabled() && !software.getHwDecoderEnabled());
        // The same stream with another decoder is another media.
        assertTrue(!software.equals(hardware));
        // The title comes from the channel name "One" passed in channel().
        assertEquals("One", software.getMeta(Media.Meta.Title));
    }
}
