/*
 * Exercises casting end to end through PlaybackService. Each test starts a session on the shared
 * SessionManager, hands the service a channel with startSource, then polls until the remote media
 * client, the chosen player or the screen reflects it. setUp takes the service from
 * PlaybackServiceHolder and drains its playback looper first, so every test begins after the
 * service has made its own first player choice. Polling goes through await, which idles the main
 * looper between checks because player work reaches the cast client there.
 */
package ru.bellevio.android.iptv.common.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import androidx.recyclerview.widget.RecyclerView;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.app.ChannelsActivity;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;
import ru.bellevio.android.iptv.common.chromecast.actions.CastPlayer;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.PlaybackController;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.event.MachineState;
import ru.bellevio.android.iptv.common.player.libvlc.ChromecastConnector;
import ru.bellevio.android.iptv.common.player.libvlc.VlcPlaybackController;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.media.StreamSettings.DecoderMode;

/** Casting, driven through the player service as the app drives it. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp; TestApp drops the holder's binding after each test, so every test gets the
     * service bound afresh.
     */
    private PlaybackService service;
    private SessionManager sessions;

    @Before
    public void setUp() {
        // TestApp delivers the binding by a post to the main looper, so idling first lets the
        // connection arrive before getService is called.
        idle();
        service = PlaybackServiceHolder.getService();
        // the service's first choice of player runs on its looper; the test starts after it
        Shadows.shadowOf(PlaybackService.getPlaybackLooper()).idle();
        // Tests start and end sessions on this manager directly, as a user picking or leaving a
        // device would.
        sessions = CastContext.getSharedInstance(context).getSessionManager();
    }

    /** A channel of the current playlist. */
    private static PlaybackItem channel(String name, String url) {
        return channel(name, url, null);
    }

    private static PlaybackItem channel(String name, String url, String logo) {
        return channel(name, url, logo, DecoderMode.AUTO);
    }

    /**
     * Each call also sets a one-entry current playlist on PlaybackManager; the channel decodes
     * locally with AUTO and uses castMode when cast, and its other settings are the same for every
     * test.
     */
    private static PlaybackItem channel(String name, String url, String logo, DecoderMode castMode) {
        PlaybackManager.getInstance().setPlaylist(Playlist.builder().setId(1).setName("Test")
                .setUrl("http://127.0.0.1/list.m3u").build());
        StreamSettings settings = new StreamSettings(DecoderMode.AUTO, castMode,
                StreamSettings.AspectRatio.BEST_FIT, 100, -1, -1);
        Channel channel = new Channel(1, 7, url, "http://127.0.0.1/list.m3u", null, false, name, 7, 0,
                null, null, 0, logo, null, null, false, settings, null, null);
        return new PlaybackItem(Uri.parse(url), channel);
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs what falls due, so delayed posts run
        // too, not only the ones already due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The player runs on its own looper and reaches the cast client through the main one; the
     * renderer search runs on threads of its own.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 20 ms sleep, at least twenty seconds of wall time,
        // before the final assertion reports a condition that never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private RemoteMediaClient client() {
        return sessions.getCurrentCastSession().getRemoteMediaClient();
    }

    @Test
    public void playingWhileASessionIsOnHandsTheChannelToTheDevice() throws InterruptedException {
        sessions.startSession(new CastDevice("Living room"));
        service.startSource(channel("News", "http://127.0.0.1/live/news.ts"), true, null);
        // Media info appears only after the player on the playback looper has loaded the item
        // through the main looper.
        await(() -> client().getMediaInfo() != null);

        MediaInfo media = client().getMediaInfo();
        assertEquals("http://127.0.0.1/live/news.ts", media.getContentId());
        assertEquals("News", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("http://127.0.0.1/live/news.ts", media.getCustomData().optString("iptv_url"));
        // With a session on, the service picks the cast player for an AUTO channel instead of the
        // local one.
        assertTrue(service.getPlayer() instanceof CastPlayer);
        assertTrue(client().isPlaying());
        assertEquals(PlaybackController.PlaybackState.PLAYING, service.getPlayer().getState());
    }

    @Test
    public void playerControlsReachTheReceiver() throws InterruptedException {
        sessions.startSession(new CastDevice("Living room"));
        service.startSource(channel("News", "http://127.0.0.1/live/news.ts"), true, null);
        await(() -> client().isPlaying());
        PlaybackController player = service.getPlayer();

        // Each control is confirmed on the receiver before the next is sent, because every call
        // reaches the client asynchronously.
        player.pause();
        await(() -> client().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED);
        player.play();
        await(() -> client().isPlaying());
        player.startSeek(60000, System.currentTimeMillis());
        // A seek counts as done only when the position has reached 60000 ms or beyond and no seek
        // is still pending.
        await(() -> player.getPlaybackPosition().getPosition() >= 60000 && !player.hasPendingSeek());
        player.stop();
        await(() -> client().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE);
        assertEquals(PlaybackController.PlaybackState.IDLE, player.getState());
    }

    @Test
    public void softwareDecodingCastsThroughTheVlcRendererOfTheDevice() throws InterruptedException {
        // A VLC renderer named like the cast device is registered so that the software-decoding
        // path can find a renderer for that device.
        RendererDiscoverer.addRenderer(new RendererItem("Kitchen", "Kitchen"));
        sessions.startSession(new CastDevice("Kitchen"));
        service.startSource(channel("News", ScreenTestSupport.stream("/live/news.ts"), null, DecoderMode.SOFTWARE),
                true, null);
        // the discoverers report what they found after their ten seconds
        await(() -> service.getPlayer().eventDispatcher().getState() == MachineState.Loading);
        // VLC's cast output loads its stream on the device's media receiver, which plays it
        client().load(new MediaInfo.Builder("http://127.0.0.1:8010/stream").build(),
                new MediaLoadOptions.Builder().build());
        // Showing follows only once the receiver has loaded VLC's output stream, so the load above
        // is what moves the player on from Loading.
        await(() -> service.getPlayer().eventDispatcher().getState() == MachineState.Showing);

        // Software decoding keeps VLC as the player and casts its output, unlike the AUTO
        // channels, which switch to CastPlayer.
        assertTrue(service.getPlayer() instanceof VlcPlaybackController);
        assertTrue(service.isCastingVlc());
        assertEquals("Kitchen", ChromecastConnector.getInstance().fetchRenderer().name);
    }

    @Test
    public void endingTheSessionGoesBackToTheLocalPlayerAtTheSamePosition() throws InterruptedException {
        sessions.startSession(new CastDevice("Living room"));
        service.startSource(channel("News", "http://127.0.0.1/live/news.ts"), true, null);
        await(() -> client().isPlaying());
        PlaybackController cast = service.getPlayer();
        cast.startSeek(60000, System.currentTimeMillis());
        await(() -> cast.getPlaybackPosition().getPosition() >= 60000 && !cast.hasPendingSeek());

        // false is endCurrentSession's stop-casting flag; ending the session brings the local VLC
        // player back with the cast position kept as its start position.
        sessions.endCurrentSession(false);
        await(() -> service.getPlayer() instanceof VlcPlaybackController);
        // the local player starts from these when the player screen is next shown
        assertEquals(60000, service.getStartParams().position, 1000);
    }

    @Test
    public void miniControllerShowsTheCastingChannel() throws InterruptedException {
        // A channels screen opened without a playlist, used only for its mini controller views.
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        View miniBar = channels.findViewById(R.id.mini_bar);
        ImageView logo = channels.findViewById(R.id.mini_controller_logo);

        sessions.startSession(new CastDevice("Living room"));
        service.startSource(channel("News", "http://127.0.0.1/live/news.ts",
                "http://127.0.0.1/logo/news.png"), true, null);
        // The logo view's tag carries the logo URL, which is how the test sees that the casting
        // channel's logo was applied.
        await(() -> miniBar.getVisibility() == View.VISIBLE
                && "http://127.0.0.1/logo/news.png".equals(logo.getTag()));

        // Ending the session with casting stopped must hide the bar again.
        sessions.endCurrentSession(true);
        await(() -> miniBar.getVisibility() == View.GONE);
    }

    @Test
    public void theReceiversMediaTellsWhichChannelAndDecoderItPlays() throws InterruptedException {
        sessions.startSession(new CastDevice("Living room"));
        PlaybackItem item = channel("News", "http://127.0.0.1/live/news.ts", null, DecoderMode.HARDWARE);
        service.startSource(item, true, null);
        await(() -> client().getMediaInfo() != null);

        // Reading the state back returns the very PlaybackItem that was started together with the
        // decoder mode it was cast with.
        ChromecastService.StreamInfo info = ChromecastService.getInstance(context).restoreState(item);
        assertSame(item, info.stream);
        assertEquals(DecoderMode.HARDWARE, info.codec);
    }

    @Test
    public void tappingASecondChannelCastsIt() throws Exception {
        // Row 1 of the All page plays stream /c, the second entry of PLAYLIST, as the last check
        // below relies on.
        ChannelsActivity list = ScreenTestSupport.open("cast.m3u", ScreenTestSupport.PLAYLIST, 3);
        sessions.startSession(new CastDevice("Living room"));
        RecyclerView rows = ScreenTestSupport.page(list, 1).getView().findViewById(R.id.list);
        rows.getChildAt(0).performClick();
        // The tap only starts an intent; feeding it to a VideoActivity runs the player screen as
        // the system would after that tap.
        Robolectric.buildActivity(VideoActivity.class, Shadows.shadowOf(list).getNextStartedActivity()).setup();
        await(() -> client().isPlaying());

        rows.getChildAt(1).performClick();
        Robolectric.buildActivity(VideoActivity.class, Shadows.shadowOf(list).getNextStartedActivity()).setup();
        // Passes only when the receiver has switched to the second channel's address and plays it,
        // so the first cast was replaced rather than kept.
        await(() -> ScreenTestSupport.stream("/c").equals(client().getMediaInfo().getContentId()) && client().isPlaying());
    }
}
