/*
 * Drives the video player through its screens, keys, menu and notification, and checks the
 * playback service's state. setUp writes a four-channel playlist into the database and makes it
 * current. channelAt reads a row back as the channel list does, and openPlayer launches
 * VideoActivity with the launcher's intent. The engine runs on the service's playback looper, a
 * thread that only real time moves. So waitFor, eventually and drainEngineThread interleave
 * main-looper idling with posts to that thread or real sleeps, and showSurfaces sends
 * surfaceCreated to each new SurfaceView.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import org.videolan.libvlc.Media;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.app.ChannelsActivity;
import ru.bellevio.android.iptv.common.app.ScreenTestSupport;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.libvlc.VlcPlaybackController;
import ru.bellevio.android.iptv.common.player.media.ChannelValidator;
import ru.bellevio.android.iptv.common.player.mediaplayer.MediaPlayerEngine;
import ru.bellevio.android.iptv.common.player.dialog.PlayerSettingsDialog;
import ru.bellevio.android.iptv.common.player.event.MachineState;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.player.routing.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.sleeptimer.SleepTimer;
import ru.bellevio.android.iptv.common.player.sleeptimer.SleepTimerDialog;
import ru.bellevio.android.iptv.common.provider.IptvDatabaseHelper;
import ru.bellevio.android.iptv.common.udpproxy.UdpProxiesActivity;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;

/** The player's jobs, driven as the user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * The application context, used for the database, preferences, broadcasts and strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Row id of the inserted playlist; the channel rows, the loader and the PlaybackManager
     * playlist all use it.
     */
    private long playlistId;
    /**
     * SurfaceViews already sent surfaceCreated, so each gets it once until the set is cleared.
     */
    private final Set<SurfaceView> createdSurfaces = new HashSet<>();
    /**
     * Controller of the player a test opened; tearDown shuts it down only if it is set.
     */
    private ActivityController<VideoActivity> playerController;

    @Before
    public void setUp() {
        SQLiteDatabase db = new IptvDatabaseHelper(context).getWritableDatabase();
        ContentValues playlist = new ContentValues();
        playlist.put("name", "Test");
        playlist.put("playlist_url", "http://127.0.0.1/list.m3u");
        playlist.put("playlist_access_time", System.currentTimeMillis());
        // insertOrThrow makes a failed insert fail setUp at once instead of leaving a missing row.
        playlistId = db.insertOrThrow("playlists", null, playlist);
        // The last one is a film: it has a length, so it can be sought.
        for (int i = 1; i <= 4; i++) {
            ContentValues channel = new ContentValues();
            channel.put("playlist_id", playlistId);
            channel.put("number", i);
            channel.put("name", "Channel " + i);
            // Each channel points at the test stream server, at /stream1.ts through /stream4.ts.
            channel.put("url", ScreenTestSupport.stream("/stream" + i + ".ts"));
            channel.put("tvg_shift", 0);
            db.insertOrThrow("channels", null, channel);
        }
        db.close();
        // The current playlist carries the same id as the database row, so channel reads made for
        // playback find these channels.
        PlaybackManager.getInstance().setPlaylist(
                Playlist.builder().setId(playlistId).setName("Test").setUrl("http://127.0.0.1/list.m3u").build());
    }

    /** The channel at row position of the full list, as the channel list reads it. */
    private PlaybackItem channelAt(int position) {
        // loadInBackground runs the loader's query synchronously on the test thread. prepare must
        // see the cursor before getCursorAt can position a row, and the item is resolved before
        // the cursor is closed.
        ScheduleConfig reader = new ScheduleConfig(context, false, ChannelCategory.all(), false);
        Cursor cursor = reader.createLoader(playlistId, ChannelCategory.all(), null, null).loadInBackground();
        reader.prepare(cursor);
        PlaybackItem item = ChannelValidator.resolve(context, null, reader.getPlayerItem(reader.getCursorAt(position)));
        cursor.close();
        return item;
    }

    private ActivityController<VideoActivity> openPlayer(PlaybackItem item) {
        // PlayerLauncher needs an activity to start from; the intent it starts is captured and
        // used to build the player.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerLauncher.launch(list, item);
        Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
        // setup() takes the player to resumed, and the idle that follows runs its first delayed
        // work.
        playerController = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        idle();
        return playerController;
    }

    /** The last channel as a film: it has a length, so it can be sought. */
    private VideoActivity openFilm() {
        PlaybackItem item = channelAt(3);
        // Gives this URI a length of 3600000 ms (one hour) and the listed audio and subtitle
        // tracks, so the player treats it as seekable.
        Media.describe(item.getUri(), 3600000, new String[]{"eng"}, new String[0]);
        return openPlayer(item).get();
    }

    /** The engine's clock must not run into the next test. */
    @After
    public void tearDown() {
        if (playerController != null) {
            // Goes through pause, stop and destroy in lifecycle order, so the activity releases
            // the service the way it does on screen.
            playerController.pause().stop().destroy();
        }
        // The service may never have been bound in a test, hence the null check before destroying
        // it.
        PlaybackService service = service();
        if (service != null) {
            service.onDestroy();
        }
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 600 ms and runs everything due in that window, which
        // covers delays of half a second.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Runs the main looper until the engine's own thread has brought the player to state, and it
     * stays there for a moment.
     */
    private void waitFor(PlaybackController.PlaybackState state) {
        PlaybackService service = PlaybackServiceHolder.getService();
        int stable = 0;
        // Each round creates new surfaces, moves the main clock 100 ms and drains the engine
        // thread. The loop ends after 3 rounds in a row in state, or after 100 rounds; leaving
        // state resets the count. For example, match, match, miss, match, match, match stops after
        // round 6.
        for (int i = 0; i < 100 && stable < 3; i++) {
            showSurfaces(service);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drainEngineThread();
            stable = service.getPlayer().getState() == state ? stable + 1 : 0;
        }
        // The final assertion reports the state actually reached when the loop gave up.
        assertEquals(state, service.getPlayer().getState());
    }

    /** Lets the engine's thread finish what it was given, e.g. the replay of its state for a new host. */
    private static void drainEngineThread() {
        CountDownLatch done = new CountDownLatch(1);
        // The looper runs messages in order, so once this countdown runs, everything queued before
        // it has run as well. A 5 s wait guards against a stuck thread.
        new Handler(PlaybackService.getPlaybackLooper()).post(done::countDown);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs on the main thread whatever the engine posted back while it was draining.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    // The engine runs on a thread of its own, which only real time moves on.
    private static void realSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The system creates the surfaces the player put on screen. */
    private void showSurfaces(PlaybackService service) {
        // No player activity is attached to the service, so there are no surfaces to create.
        if (service.activity == null) {
            return;
        }
        ViewGroup container = ((Activity) service.activity).findViewById(android.R.id.content);
        List<SurfaceView> views = new ArrayList<>();
        collectSurfaces(container, views);
        for (SurfaceView view : views) {
            // add is false for views seen before, so surfaceCreated is sent only once per view.
            if (createdSurfaces.add(view)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
                // Iterates over a copy, so a callback that changes the holder's list does not
                // disturb the loop.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }

    /**
     * Depth-first search; the children of a SurfaceView are not searched.
     */
    private static void collectSurfaces(ViewGroup group, List<SurfaceView> views) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SurfaceView) {
                views.add((SurfaceView) child);
            } else if (child instanceof ViewGroup) {
                collectSurfaces((ViewGroup) child, views);
            }
        }
    }

    private static PlaybackService service() {
        return PlaybackServiceHolder.getService();
    }

    private static void press(Activity activity, int keyCode) {
        // A down and an up event together make one key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    @Test
    public void channelFromListOpensPlayerWithTitle() throws Exception {
        ChannelsActivity list = ScreenTestSupport.open("player.m3u", ScreenTestSupport.PLAYLIST, 3);
        RecyclerView rows = ScreenTestSupport.page(list, 1).getView().findViewById(R.id.list);
        // Row 1 of the all-channels page is expected to be Alpha News at the stream path /c in the
        // shared playlist.
        rows.getChildAt(1).performClick();
        Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
        playerController = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        idle();

        TextView title = playerController.get().findViewById(R.id.title);
        assertEquals("Alpha News", title.getText().toString());
        assertEquals(Uri.parse(ScreenTestSupport.stream("/c")), service().getCurrentSource().getUri());
        waitFor(PlaybackController.PlaybackState.PLAYING);
    }

    /** The player, opened from the launcher's row of a one-channel playlist. */
    private VideoActivity playFromList(String url) throws Exception {
        ChannelsActivity list = ScreenTestSupport.open("one.m3u", "#EXTM3U\n#EXTINF:-1,One\n" + url + "\n", 1);
        RecyclerView rows = ScreenTestSupport.page(list, 1).getView().findViewById(R.id.list);
        rows.getChildAt(0).performClick();
        Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
        playerController = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        return playerController.get();
    }

    private void waitForFailure(VideoActivity player) {
        TextView status = player.findViewById(R.id.status_text);
        // Creates surfaces on every round, as waitFor does, while polling for the failure text.
        eventually(() -> {
            showSurfaces(service());
            return context.getString(R.string.playback_failed).equals(status.getText().toString());
        });
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    /** A channel whose address answers 404 does not play: the failure status shows. */
    @Test
    public void channelThatCannotBeOpenedShowsFailure() throws Exception {
        waitForFailure(playFromList(ScreenTestSupport.stream("/missing/gone.ts")));
    }

    /** With "use proxy" on and a proxy chosen in the UDP proxies screen, a udp channel plays through it. */
    @Test
    public void udpChannelPlaysThroughChosenProxy() throws Exception {
        UdpProxiesActivity proxies = Robolectric.buildActivity(UdpProxiesActivity.class).setup().get();
        idle();
        SwitchCompat use = proxies.findViewById(R.id.switch_widget);
        // Clicked only when off, because a click toggles the switch.
        if (!use.isChecked()) {
            use.performClick();
        }
        // Adds a proxy at loopback on the stream server's port, so requests for the udp channel
        // reach the test server.
        Shadows.shadowOf(proxies).clickMenuItem(R.id.add_item);
        idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.proxyAddress)).setText("127.0.0.1");
        ((EditText) editor.findViewById(R.id.proxyPort)).setText(
                String.valueOf(Uri.parse(ScreenTestSupport.stream("/")).getPort()));
        editor.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        playFromList("udp://@239.1.1.1:5000");
        waitFor(PlaybackController.PlaybackState.PLAYING);
        // The stream server must have received the proxy request path built from the channel's
        // group and port.
        assertTrue(ScreenTestSupport.STREAM_REQUESTS.contains("/udp/239.1.1.1:5000"));
    }

    /** The network comes back; true when the failed player then opens path again. */
    private boolean reopensWhenNetworkReturns(String path) {
        // Counts earlier requests for path and sends a connectivity broadcast. It then runs up to
        // 20 rounds of idling, draining and 50 ms real sleep until the count grows, so a player
        // that does not reconnect costs at least 1 s of real time.
        int asked = Collections.frequency(ScreenTestSupport.STREAM_REQUESTS, path);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 20 && Collections.frequency(ScreenTestSupport.STREAM_REQUESTS, path) == asked; i++) {
            showSurfaces(service());
            idle();
            drainEngineThread();
            realSleep(50);
        }
        return Collections.frequency(ScreenTestSupport.STREAM_REQUESTS, path) > asked;
    }

    /** "Reconnect after errors" (on by default) decides whether the player reconnects after a failure. */
    @Test
    public void reconnectAfterErrorsFollowsItsSetting() throws Exception {
        String path = "/missing/back.ts";
        VideoActivity player = playFromList(ScreenTestSupport.stream(path));
        waitForFailure(player);
        assertTrue(reopensWhenNetworkReturns(path));
        // After the retry also fails, the dispatcher is back in the Error state.
        eventually(() -> service().getPlayer().eventDispatcher().getState() == MachineState.Error);

        // Turned off in the player settings: the player stays failed.
        VideoPlayerPreferenceActivity settings = Robolectric.buildActivity(VideoPlayerPreferenceActivity.class).setup().get();
        ListView rows = settings.getListView();
        for (int position = 0; position < rows.getCount(); position++) {
            // Clicking the row toggles the preference, from on to off here.
            if (rows.getItemAtPosition(position) == settings.findPreference("restore_connection_on_errors_internal_player")) {
                rows.performItemClick(null, position, 0);
            }
        }
        assertFalse(reopensWhenNetworkReturns(path));
    }

    @Test
    public void lastChannelPlaysOnStart() throws Exception {
        // With this preference on, the launcher reopens the last played channel.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoplay_last_channel", true).commit();
        ChannelsActivity list = ScreenTestSupport.open("player.m3u", ScreenTestSupport.PLAYLIST, 3);
        RecyclerView rows = ScreenTestSupport.page(list, 1).getView().findViewById(R.id.list);
        rows.getChildAt(1).performClick();
        playerController = Robolectric.buildActivity(VideoActivity.class, Shadows.shadowOf(list).getNextStartedActivity()).setup();
        idle();

        // Started again from the home screen, the launcher plays that channel once its list is loaded.
        ChannelsActivity again = ScreenTestSupport.launch((Uri) null).get();
        // Polls without consuming the intent, then takes it and reads the channel back from it.
        ScreenTestSupport.waitUntil(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
        Intent played = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals("Alpha News", PlaybackItem.fromIntent(played, again).getChannel().getName());
    }

    @Test
    public void playButtonPausesAndResumes() {
        VideoActivity player = openPlayer(channelAt(0)).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        ImageView button = player.findViewById(R.id.play_pause_img);
        // Drawables are compared by the resource they were created from: pause while playing, play
        // while paused.
        assertEquals(R.drawable.ic_pause, Shadows.shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        waitFor(PlaybackController.PlaybackState.PAUSED);
        assertEquals(R.drawable.ic_play, Shadows.shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        waitFor(PlaybackController.PlaybackState.PLAYING);
    }

    /** A straight upward swipe on the left half brightens the screen. */
    @Test
    public void verticalSwipeOnLeftChangesBrightness() {
        VideoActivity player = openPlayer(channelAt(0)).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        long t = SystemClock.uptimeMillis();
        // The finger moves from y=300 to y=100 at x=20, 200 px upward at the left edge, over 100
        // ms; brightness must reach its maximum of 1.0.
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 100, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 100, 0));
        idle();
        assertEquals(1F, player.getWindow().getAttributes().screenBrightness, 0.001F);
    }

    @Test
    public void fastForwardSeeksSeekableStream() {
        VideoActivity player = openFilm();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        long before = service().getPlayer().getPlaybackPosition().getPosition();

        long after = fastForward(player);

        assertTrue(service().getPlayer().isSeekable());
        // The check requires a single press to move at least 10000 ms; the message shows both
        // positions and the state.
        assertTrue(before + " -> " + after + " " + service().getPlayer().getState(), after >= before + 10000);
    }

    /** Quick presses seek in growing steps: twelve of them go further than twelve first steps. */
    @Test
    public void repeatedFastForwardGrowsStep() {
        VideoActivity player = openFilm();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        long before = service().getPlayer().getPlaybackPosition().getPosition();
        // No idling between presses, so all twelve count as quick presses.
        for (int i = 0; i < 12; i++) {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        }
        // Read without idling, so this is the target the presses asked for. Twelve fixed first
        // steps of 10 s would reach 120 s, and the assertion asks for at least 140 s.
        long target = service().getPlayer().getPlaybackPosition().getPosition();
        assertTrue(before + " -> " + target, target >= before + 140000);
    }

    private long fastForward(VideoActivity player) {
        // Polls up to 50 rounds of 600 ms main-looper time plus 20 ms of real time while a seek is
        // pending.
        press(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // The seek is applied half a second later, on the engine's thread.
        for (int i = 0; i < 50 && service().getPlayer().hasPendingSeek(); i++) {
            idle();
            realSleep(20);
        }
        // The engine's time event for the new position reaches the main thread after the seek.
        drainEngineThread();
        return service().getPlayer().getPlaybackPosition().getPosition();
    }

    /** Background play is off: leaving the player stops the stream, coming back starts it where it was. */
    @Test
    public void resumePositionKeptAcrossStopAndStart() {
        VideoActivity player = openFilm();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        long saved = fastForward(player);
        assertTrue(saved >= 10000);

        // Background play is off by default, so stopping the activity stops the stream.
        playerController.pause().stop();
        // The system takes the surfaces of a stopped activity away.
        for (SurfaceView view : createdSurfaces) {
            // Each created surface gets surfaceDestroyed, as the system would do for a stopped
            // activity.
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
        // Cleared so that showSurfaces creates the surfaces again once the activity is resumed.
        createdSurfaces.clear();
        idle();
        playerController.start().resume();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        long position = service().getPlayer().getPlaybackPosition().getPosition();
        // Greater-or-equal, because playback may already have moved past the saved position.
        assertTrue(saved + " -> " + position, position >= saved);
    }

    /** Play after pause restarts a seekable stream from the saved position, playing. */
    @Test
    public void playAfterPauseRestartsSeekableStreamPlaying() {
        VideoActivity player = openFilm();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        long saved = fastForward(player);
        assertTrue(saved >= 10000);

        player.findViewById(R.id.play_pause_img).performClick();
        waitFor(PlaybackController.PlaybackState.PAUSED);
        player.findViewById(R.id.play_pause_img).performClick();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        long position = service().getPlayer().getPlaybackPosition().getPosition();
        assertTrue(saved + " -> " + position, position >= saved);
    }

    @Test
    public void nextButtonAndNumberKeySwitchChannels() {
        VideoActivity player = openPlayer(channelAt(0)).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        // The next button moves from Channel 1 to Channel 2.
        player.findViewById(R.id.next_btn).performClick();
        idle();
        assertEquals("Channel 2", service().getCurrentSource().getChannel().getName());
        waitFor(PlaybackController.PlaybackState.PLAYING);

        press(player, KeyEvent.KEYCODE_3);
        // A number key picks the channel by its number; this polls up to 50 rounds until channel 3
        // is current.
        for (int i = 0; i < 50 && service().getCurrentSource().getChannel().getNumber() != 3; i++) {
            idle();
        }
        assertEquals("Channel 3", service().getCurrentSource().getChannel().getName());
    }

    /** Runs the main looper until check holds; the engine and the database writer have threads of their own. */
    private static void eventually(java.util.function.BooleanSupplier check) {
        // Up to 100 rounds of 600 ms main-looper time plus 20 ms of real time, then one last check
        // that fails the test.
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            idle();
            realSleep(20);
        }
        assertTrue(check.getAsBoolean());
    }

    /** The stored row of the channel at position, read the way the channel list reads it. */
    private <T> T storedChannel(int position, java.util.function.BiFunction<ScheduleConfig, Cursor, T> read) {
        ScheduleConfig reader = new ScheduleConfig(context, false, ChannelCategory.all(), false);
        Cursor cursor = reader.createLoader(playlistId, ChannelCategory.all(), null, null).loadInBackground();
        try {
            reader.prepare(cursor);
            return read.apply(reader, reader.getCursorAt(position));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void channelPanelPlaysChosenChannel() {
        VideoActivity player = openPlayer(channelAt(0)).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        // Opens the channel panel with the player panel hidden.
        player.findViewById(R.id.focus).performClick();
        idle();
        MediaControllerChannelsFragment panel = player.mediaController.getChannelsFragment();
        assertFalse(panel.isPlayerPanelShown());
        // Robolectric does not lay out this list by itself, so it is measured and laid out at
        // 400x800 to create view holders. Position 2 is Channel 3.
        RecyclerView list = panel.getChannelsFragment().getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();

        assertEquals("Channel 3", service().getCurrentSource().getChannel().getName());
        waitFor(PlaybackController.PlaybackState.PLAYING);
    }

    @Test
    public void tracksItemCyclesAudioAndIsSaved() {
        PlaybackItem item = channelAt(3);
        // Two audio tracks, so the tracks item can move to track 1, which must also be saved in
        // the channel's row.
        Media.describe(item.getUri(), 3600000, new String[]{"eng", "deu"}, new String[0]);
        VideoActivity player = openPlayer(item).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        Shadows.shadowOf(player).clickMenuItem(R.id.tracks);

        eventually(() -> storedChannel(3, (reader, row) -> reader.readPlayerItem(null, false, row))
                .getStreamSettings().getAudioTrack() == 1);
        assertEquals(1, service().getCurrentSource().getChannel().getStreamSettings().getAudioTrack());
    }

    @Test
    public void aspectButtonCyclesRatioAndSettingsDialogOpens() {
        VideoActivity player = openPlayer(channelAt(0)).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        StreamSettings.AspectRatio before = service().getCurrentSource().getChannel().getStreamSettings().getAspectRatio();

        player.findViewById(R.id.settings).performClick();
        idle();

        StreamSettings.AspectRatio after = service().getCurrentSource().getChannel().getStreamSettings().getAspectRatio();
        // The next ratio by ordinal wraps around; with N ratios, the last one (N-1) goes to
        // (N-1+1) % N = 0.
        assertEquals(StreamSettings.AspectRatio.fromIndex((before.ordinal() + 1) % StreamSettings.AspectRatio.values().length), after);
        eventually(() -> storedChannel(0, (reader, row) -> reader.readPlayerItem(null, false, row))
                .getStreamSettings().getAspectRatio() == after);

        Shadows.shadowOf(player).clickMenuItem(R.id.menu_video_settings);
        idle();
        // The video settings item must have added a PlayerSettingsDialog to the fragment manager.
        assertTrue(player.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PlayerSettingsDialog));
    }

    @Test
    public void softwareDecoderChoiceIsSavedForChannel() {
        VideoActivity player = openPlayer(channelAt(0)).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        Shadows.shadowOf(player).clickMenuItem(R.id.decoder_sw);
        idle();

        // Software decoding must be saved for the channel, and the service's player must then
        // report SOFTWARE.
        eventually(() -> storedChannel(0, (reader, row) -> reader.readPlayerItem(null, false, row))
                .getStreamSettings().getDecoderMode(false) == StreamSettings.DecoderMode.SOFTWARE);
        waitFor(PlaybackController.PlaybackState.PLAYING);
        assertEquals(StreamSettings.DecoderMode.SOFTWARE, service().getPlayer().getPlayerType());
    }

    @Test
    public void lockHidesControlsUntilUnlocked() {
        VideoActivity player = openPlayer(channelAt(0)).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        Shadows.shadowOf(player).clickMenuItem(R.id.menu_lock);
        // The controller is shown after locking, to check that only the unlock view appears and
        // the main controls stay hidden.
        player.mediaController.showControllerDefault();
        View unlock = player.findViewById(R.id.unlock);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        assertFalse(player.mediaController.getControllerView().isMainVisible());

        unlock.performClick();
        assertEquals(View.GONE, unlock.getVisibility());
        assertTrue(player.mediaController.getControllerView().isMainVisible());
    }

    @Test
    public void favouriteItemMarksChannel() {
        VideoActivity player = openPlayer(channelAt(1)).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        Shadows.shadowOf(player).clickMenuItem(R.id.add_favorite);

        // ScheduleConfig::isFavorite serves as the row reader, so the poll ends once the stored
        // row is marked favourite.
        eventually(() -> storedChannel(1, ScheduleConfig::isFavorite));
    }

    @Test
    public void sleepTimerSetFromMenuAndCancelled() {
        VideoActivity player = openPlayer(channelAt(0)).get();

        Shadows.shadowOf(player).clickMenuItem(R.id.menu_session_timer);
        idle();
        SleepTimerDialog dialog = (SleepTimerDialog) player.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SleepTimerDialog).findFirst().get();
        ViewGroup minutes = dialog.getDialog().findViewById(R.id.minutes);
        // Three clicks on the first choice of the minutes group are expected to total 15 minutes,
        // that is 900 s.
        for (int i = 0; i < 3; i++) {
            minutes.getChildAt(0).performClick();
        }
        dialog.getDialog().findViewById(R.id.confirm).performClick();
        assertEquals(15 * 60, SleepTimer.INSTANCE.getRemainingSeconds());

        // Disabling the timer sets its remaining time to 0.
        Shadows.shadowOf(player).clickMenuItem(R.id.disableSleepTimer);
        assertEquals(0, SleepTimer.INSTANCE.getRemainingSeconds());
    }

    private void sendAction(Notification notification, int index) {
        // Robolectric does not fire PendingIntents, so the saved intent of the action is delivered
        // straight to onStartCommand.
        Intent action = Shadows.shadowOf(notification.actions[index].actionIntent).getSavedIntent();
        service().onStartCommand(action, 0, 1);
        idle();
    }

    @Test
    public void notificationActionsControlPlayback() {
        ActivityController<VideoActivity> player = openPlayer(channelAt(0));
        waitFor(PlaybackController.PlaybackState.PLAYING);
        eventually(() -> Shadows.shadowOf(service()).getLastForegroundNotification() != null);
        Notification notification = Shadows.shadowOf(service()).getLastForegroundNotification();
        // previous, play/pause, stop, next
        assertEquals(4, notification.actions.length);

        sendAction(notification, 1);
        waitFor(PlaybackController.PlaybackState.PAUSED);
        // The resume step reads the newest notification, because the play/pause action changes
        // after pausing; the later steps reuse the first notification's next and stop intents.
        sendAction(Shadows.shadowOf(service()).getLastForegroundNotification(), 1);
        waitFor(PlaybackController.PlaybackState.PLAYING);
        sendAction(notification, 3);
        eventually(() -> "Channel 2".equals(service().getCurrentSource().getChannel().getName()));
        waitFor(PlaybackController.PlaybackState.PLAYING);
        sendAction(notification, 2);
        waitFor(PlaybackController.PlaybackState.IDLE);
        // Stopping from the notification also finishes the player activity.
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void backgroundPlayKeepsOnlyInAudioOnlyMode() {
        // The first part checks that pausing the activity pauses playback and resuming it resumes.
        ActivityController<VideoActivity> player = openPlayer(channelAt(0));
        waitFor(PlaybackController.PlaybackState.PLAYING);
        // Background play is off by default: leaving the player pauses it.
        player.pause();
        waitFor(PlaybackController.PlaybackState.PAUSED);
        // Coming back resumes it.
        player.resume();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        // In audio_only mode, stopping the activity keeps playback running and the service kept
        // alive.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("background_play_type", "audio_only").commit();
        player.pause().stop();
        idle();

        waitFor(PlaybackController.PlaybackState.PLAYING);
        assertTrue(service().isKeepAlive());
    }

    @Test
    public void playbackErrorShowsFailureAndPlayResumes() {
        VideoActivity player = openFilm();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        long saved = fastForward(player);

        // The engine reports a failure the way the engines do; the stand-in cannot fail by itself.
        service().getPlayer().eventDispatcher().dispatch(PlayerEvent.Error);
        // The failure must show the status text, and the player ends up IDLE.
        idle();

        TextView status = player.findViewById(R.id.status_text);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(context.getString(R.string.playback_failed), status.getText().toString());
        waitFor(PlaybackController.PlaybackState.IDLE);

        // The failure stopped the stream; play starts it again where it stopped.
        player.findViewById(R.id.play_pause_img).performClick();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        // Play after the failure restarts at or past the position the fast-forward reached.
        assertTrue(service().getPlayer().getPlaybackPosition().getPosition() >= saved);
    }

    @Test
    public void subtitlesItemCyclesSubtitles() {
        PlaybackItem item = channelAt(3);
        Media.describe(item.getUri(), 3600000, new String[]{"eng"}, new String[]{"eng", "deu"});
        VideoActivity player = openPlayer(item).get();
        waitFor(PlaybackController.PlaybackState.PLAYING);

        // The subtitles item uses the cast_media_route id; two subtitle tracks make it visible
        // with the title Subtitles.
        android.view.MenuItem subtitles = Shadows.shadowOf(player).getOptionsMenu().findItem(R.id.cast_media_route);
        assertTrue(subtitles.isVisible());
        assertEquals("Subtitles", subtitles.getTitle().toString());
        Shadows.shadowOf(player).clickMenuItem(R.id.cast_media_route);
        eventually(() -> service().getCurrentSource().getChannel().getStreamSettings().getSubtitleTrack() != -1);
    }

    @Test
    public void repeatSessionPlaysTheChannelAgainFromItsStart() {
        VideoActivity player = openFilm();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        assertTrue(fastForward(player) >= 10000);

        Shadows.shadowOf(player).clickMenuItem(R.id.menu_session_repeat);
        waitFor(PlaybackController.PlaybackState.PLAYING);
        // Repeat restarts the film, so the position falls back below the 10 s that the
        // fast-forward reached.
        assertTrue(service().getPlayer().getPlaybackPosition().getPosition() < 10000);
    }

    /** The player's buttons step through its panel's list, the notification's through the service's. */
    @Test
    public void decoderChoiceAppliesWhenNextAndPreviousComeBackToTheChannel() throws Exception {
        ChannelsActivity list = ScreenTestSupport.open("player.m3u", ScreenTestSupport.PLAYLIST, 3);
        RecyclerView rows = ScreenTestSupport.page(list, 1).getView().findViewById(R.id.list);
        rows.getChildAt(0).performClick();
        playerController = Robolectric.buildActivity(VideoActivity.class,
                Shadows.shadowOf(list).getNextStartedActivity()).setup();
        VideoActivity player = playerController.get();
        waitFor(PlaybackController.PlaybackState.PLAYING);
        Notification notification = Shadows.shadowOf(service()).getLastForegroundNotification();

        // Hardware decoding is chosen for the first row's channel, so that channel runs on
        // MediaPlayerEngine.
        Shadows.shadowOf(player).clickMenuItem(R.id.decoder_hardware);
        eventually(() -> service().getPlayer() instanceof MediaPlayerEngine);
        // The next channel has no saved choice and plays on VLC; previous returns to Gamma News
        // and MediaPlayerEngine again.
        player.findViewById(R.id.next_btn).performClick();
        eventually(() -> service().getPlayer() instanceof VlcPlaybackController);
        player.findViewById(R.id.prev_btn).performClick();
        eventually(() -> "Gamma News".equals(service().getCurrentSource().getChannel().getName())
                && service().getPlayer() instanceof MediaPlayerEngine);
        // The notification's next (index 3) and previous (index 0) must apply the saved choice in
        // the same way.
        sendAction(notification, 3);
        eventually(() -> service().getPlayer() instanceof VlcPlaybackController);
        sendAction(notification, 0);
        eventually(() -> "Gamma News".equals(service().getCurrentSource().getChannel().getName())
                && service().getPlayer() instanceof MediaPlayerEngine);
    }
}
