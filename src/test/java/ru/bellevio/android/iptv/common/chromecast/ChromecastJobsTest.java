package ru.bellevio.android.iptv.common.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.chromecast.actions.CastPlayer;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.PlaybackController;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.media.StreamSettings.DecoderMode;

/** Casting, driven through the player service as the app drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CastTestApp.class)
public class ChromecastJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PlaybackService service;
    private SessionManager sessions;

    @Before
    public void setUp() {
        idle();
        service = PlaybackServiceHolder.getService();
        sessions = CastContext.getSharedInstance(context).getSessionManager();
    }

    /** A channel of the current playlist. */
    private static PlaybackItem channel(String name, String url) {
        return channel(name, url, null);
    }

    private static PlaybackItem channel(String name, String url, String logo) {
        PlaybackManager.getInstance().setPlaylist(Playlist.builder().setId(1).setName("Test")
                .setUrl("http://127.0.0.1/list.m3u").build());
        StreamSettings settings = new StreamSettings(DecoderMode.AUTO, DecoderMode.AUTO,
                StreamSettings.AspectRatio.BEST_FIT, 100, -1, -1);
        Channel channel = new Channel(1, 7, url, "http://127.0.0.1/list.m3u", null, false, name, 7, 0,
                null, null, 0, logo, null, null, false, settings, null, null);
        return new PlaybackItem(Uri.parse(url), channel);
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The player runs on its own looper and reaches the cast client through the main one. */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(PlaybackService.getPlaybackLooper()).idle();
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private RemoteMediaClient client() {
        return sessions.getCurrentCastSession().getRemoteMediaClient();
    }

    @Test
    public void playingWhileASessionIsOnHandsTheChannelToTheDevice() {
        sessions.startSession(new CastDevice("Living room"));
        service.startSource(channel("News", "http://127.0.0.1/live/news.ts"), true, null);
        await(() -> client().getMediaInfo() != null);

        MediaInfo media = client().getMediaInfo();
        assertEquals("http://127.0.0.1/live/news.ts", media.getContentId());
        assertEquals("News", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("http://127.0.0.1/live/news.ts", media.getCustomData().optString("iptv_url"));
        assertTrue(service.getPlayer() instanceof CastPlayer);
        assertTrue(client().isPlaying());
        assertEquals(PlaybackController.PlaybackState.PLAYING, service.getPlayer().getState());
    }

    @Test
    public void playerControlsReachTheReceiver() {
        sessions.startSession(new CastDevice("Living room"));
        service.startSource(channel("News", "http://127.0.0.1/live/news.ts"), true, null);
        await(() -> client().isPlaying());
        PlaybackController player = service.getPlayer();

        player.pause();
        await(() -> client().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED);
        player.play();
        await(() -> client().isPlaying());
        player.startSeek(60000, System.currentTimeMillis());
        await(() -> player.getPlaybackPosition().getPosition() >= 60000 && !player.hasPendingSeek());
        player.stop();
        await(() -> client().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE);
        assertEquals(PlaybackController.PlaybackState.IDLE, player.getState());
    }
}
