/*
 * Keeps the playback service's foreground notification in step with the current source: an idle
 * notification, a media-style notification with previous, play/pause, stop and next buttons, or
 * none. requestUpdate posts message 2 to a handler so that repeated requests collapse into one run
 * of updateNotification. Channel icons load in an IconLoadTask started by message 1 and are cached
 * by URL in icon and iconUrl. lastIcon stays on screen while a new icon loads. A finished load is
 * applied only if its URL still matches iconUrl, and then the notification is rebuilt.
 */
package ru.bellevio.android.iptv.common.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.images.ImageUrlResolver;
import ru.bellevio.android.iptv.common.player.ui.SdkCompat;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.util.AppUtils;

public class PlaybackNotifier {

    private static final String TAG = "l3";

    /**
     * Bitmap for iconUrl; null while a load is pending or after a load failed.
     */
    private Bitmap icon;

    /**
     * URL whose icon is wanted now; finished loads for any other URL are discarded.
     */
    private String iconUrl;

    /**
     * The handler uses the looper of the thread that constructs this notifier, so icon tasks are
     * started and notifications are updated there; message 1 carries the icon URL, and message 2
     * runs updateNotification.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int what = message.what;
            if (what == 1) {
                String str = (String) message.obj;
                PlaybackNotifier.this.iconLoadTask = new IconLoadTask();
                PlaybackNotifier.this.iconLoadTask.execute(str);
            } else if (what == 2) {
                PlaybackNotifier playbackNotifier = PlaybackNotifier.this;
                PlaybackNotifier.updateNotification(playbackNotifier);
            }
            return true;
        }
    });

    /**
     * Task started by the latest message 1; cancelIconLoading cancels it and clears this field.
     */
    private IconLoadTask iconLoadTask;

    /**
     * Icon set by the last finished load, used as the large icon while icon is null.
     */
    private Bitmap lastIcon;

    private final PlaybackService service;

    // Downloads the channel icon shown in the playback notification
    private class IconLoadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * URL this task was started with, compared with iconUrl in onPostExecute to drop stale
         * results.
         */
        private String requestedUrl;

        @Override
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            this.requestedUrl = url;
            // Returns the cached bitmap if it already belongs to this URL. Otherwise the task
            // claims the URL and clears the cache, so an older task that finishes later sees a
            // different iconUrl and its result is ignored.
            if (url.equals(PlaybackNotifier.this.iconUrl) && PlaybackNotifier.this.icon != null) {
                return PlaybackNotifier.this.icon;
            }
            PlaybackNotifier.this.iconUrl = url;
            PlaybackNotifier.this.icon = null;
            InputStream stream = null;
            try {
                // The URL is passed through ImageUrlResolver with the argument 480 before it is
                // fetched.
                String resolvedUrl = ImageUrlResolver.getInstance(PlaybackNotifier.this.service).resolve(url, 480);
                HttpURLConnection connection = (HttpURLConnection) new URL(resolvedUrl).openConnection();
                connection.setDoInput(true);
                connection.connect();
                stream = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which onPostExecute then
                // handles like a failed load.
                return BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Log.w(TAG, "Error loading icon", e);
                return null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A newer updateNotification or task has moved iconUrl to another URL, so this result
            // is dropped.
            if (this.requestedUrl == null || !this.requestedUrl.equals(PlaybackNotifier.this.iconUrl)) {
                return;
            }
            // Both fields take the result, so a failed load (null) also clears the fallback icon.
            PlaybackNotifier.this.lastIcon = bitmap;
            PlaybackNotifier.this.icon = bitmap;
            PlaybackNotifier.this.showNotification();
        }
    }

    PlaybackNotifier(PlaybackService playbackService) {
        this.service = playbackService;
    }

    /**
     * Picks one of three outcomes. If a source exists and the service is idle, it shows the idle
     * notification. If playback is active, it shows the playback notification and manages the
     * icon. Otherwise it stops the foreground state, cancels notification 101 and, on API 26 and
     * later, deletes the channel; a source that is neither idle nor active also ends up here.
     */
    static void updateNotification(PlaybackNotifier playbackNotifier) {
        PlaybackItem currentSource = playbackNotifier.service.getCurrentSource();
        if (currentSource != null) {
            if (playbackNotifier.service.isIdle()) {
                NotificationCompat.Builder builder;
                if (SdkCompat.isOreoOrLater) {
                    builder = new NotificationCompat.Builder(playbackNotifier.service, playbackNotifier.createNotificationChannel());
                } else {
                    builder = new NotificationCompat.Builder(playbackNotifier.service);
                }
                Notification notification = playbackNotifier.buildIdleNotification(builder);
                // Both notifications use id 101, so posting one replaces the other.
                playbackNotifier.service.startForeground(101, notification);
                return;
            }
            if (playbackNotifier.service.isPlaybackActive()) {
                // Shown at once with the current or last icon; a finished load calls
                // showNotification again with the new one.
                playbackNotifier.showNotification();
                String url = currentSource.getChannel().getIconUrl();
                if (url != null) {
                    // The icon for this url is already loaded
                    if (url.equals(playbackNotifier.iconUrl) && playbackNotifier.icon != null) {
                        return;
                    }
                    // Claiming the URL before queueing makes any task still running for an older
                    // URL discard its result.
                    playbackNotifier.iconUrl = url;
                    playbackNotifier.icon = null;
                    // Skips queueing while a message 1 with this same URL object is still waiting.
                    if (!playbackNotifier.handler.hasMessages(1, url)) {
                        Handler handler = playbackNotifier.handler;
                        handler.sendMessage(handler.obtainMessage(1, url));
                    }
                    return;
                }
                // Without an icon url, queued loads are dropped. A task that is already running
                // keeps running, but its result is ignored.
                playbackNotifier.handler.removeMessages(1);
                playbackNotifier.iconUrl = null;
                // The notification is rebuilt only when an icon was showing, so that the icon is
                // removed.
                if (playbackNotifier.icon != null || playbackNotifier.lastIcon != null) {
                    playbackNotifier.icon = null;
                    playbackNotifier.lastIcon = null;
                    playbackNotifier.showNotification();
                }
                return;
            }
        }
        playbackNotifier.service.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) playbackNotifier.service.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.cancel(101);
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager.deleteNotificationChannel("iptv_playback");
            }
        }
    }

    @TargetApi(26)
    @NonNull
    private String createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) this.service.getSystemService("notification");
        if (notificationManager != null && notificationManager.getNotificationChannel("iptv_playback") == null) {
            notificationManager.createNotificationChannel(new NotificationChannel("iptv_playback", "Playback channel", 2));
        }
        return "iptv_playback";
    }

    /**
     * Builds a notification button whose PendingIntent starts PlaybackService with the action's
     * name as the intent action. All buttons share request code 1, but their intents differ by
     * action, so each button gets its own PendingIntent.
     */
    private NotificationCompat.Action createAction(int iconId, String title, PlaybackService.Action action) {
        Intent intent = new Intent(this.service, PlaybackService.class);
        intent.setAction(action.name());
        int flags = Build.VERSION.SDK_INT >= 23 ? 67108864 : 0;
        PendingIntent pendingIntent = PendingIntent.getService(this.service, 1, intent, flags);
        return new NotificationCompat.Action.Builder(iconId, title, pendingIntent).build();
    }

    /**
     * Does nothing when there is no current source, because buildPlaybackNotification then returns
     * null.
     */
    private void showNotification() {
        NotificationCompat.Builder builder;
        if (SdkCompat.isOreoOrLater) {
            builder = new NotificationCompat.Builder(this.service, createNotificationChannel());
        } else {
            builder = new NotificationCompat.Builder(this.service);
        }
        Notification buildPlaybackNotification = buildPlaybackNotification(builder);
        if (buildPlaybackNotification != null) {
            this.service.startForeground(101, buildPlaybackNotification);
        }
    }

    /**
     * Cancels the running icon task with interruption and forgets it; message 1 loads that are
     * still queued stay queued.
     */
    public void cancelIconLoading() {
        IconLoadTask iconLoadTask = this.iconLoadTask;
        if (iconLoadTask != null) {
            iconLoadTask.cancel(true);
            this.iconLoadTask = null;
        }
    }

    private Notification buildIdleNotification(NotificationCompat.Builder builder) {
        // Ongoing, silent notification titled with the idle message; defaults are zeroed again on
        // the built object.
        Notification build = builder.setVisibility(1).setContentTitle(this.service.getString(R.string.idle_playback_message)).setSmallIcon(R.drawable.ic_tv_white_24dp).setAutoCancel(false).setOnlyAlertOnce(true).setSound(null).setDefaults(0).setOngoing(true).build();
        build.defaults = 0;
        return build;
    }

    private Notification buildPlaybackNotification(NotificationCompat.Builder builder) {
        PlaybackItem currentSource = this.service.getCurrentSource();
        if (currentSource == null) {
            return null;
        }
        // Falls back to lastIcon so the previous icon stays visible while a new one loads.
        Bitmap bitmap = this.icon;
        if (bitmap == null) {
            bitmap = this.lastIcon;
        }
        // The button shows pause while the player is playing and play otherwise.
        NotificationCompat.Action playPauseAction = this.service.getPlayer().isPlaying() ? createAction(R.drawable.ic_pause_white_24dp, this.service.getString(R.string.pause), PlaybackService.Action.PAUSE) : createAction(R.drawable.ic_play_arrow_white_24dp, this.service.getString(R.string.play), PlaybackService.Action.PLAY);
        NotificationCompat.Builder contentTitle = builder.setVisibility(1).setContentTitle(AppUtils.getChannelTitle(this.service, currentSource.getChannel()));
        PlaybackService playbackService = this.service;
        int unusedFlag = IptvApplication.unusedFlag;
        // Tapping the notification opens the application's player activity class through a
        // PendingIntent with request code 2.
        Intent intent = new Intent(playbackService, ((IptvApplication) playbackService.getApplication()).getPlayerActivityClass());
        intent.setFlags(603979776);
        intent.setAction("android.intent.action.VIEW");
        int flags = Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728;
        Notification build = contentTitle.setContentIntent(PendingIntent.getActivity(this.service, 2, intent, flags)).setLargeIcon(bitmap).setStyle(new androidx.media.app.NotificationCompat.MediaStyle()).addAction(createAction(R.drawable.ic_skip_previous_white_24dp, this.service.getString(R.string.prev), PlaybackService.Action.PREV)).addAction(playPauseAction).addAction(createAction(R.drawable.ic_stop_white_24dp, this.service.getString(R.string.stop), PlaybackService.Action.STOP)).addAction(createAction(R.drawable.ic_skip_next_white_24dp, this.service.getString(R.string.next), PlaybackService.Action.NEXT)).setSmallIcon(R.drawable.ic_tv_white_24dp).setAutoCancel(false).setOnlyAlertOnce(true).setSound(null).setDefaults(0).setOngoing(true).build();
        build.defaults = 0;
        return build;
    }

    /** Leaves the foreground state and removes the notification. */
    void dismiss() {
        // A cancelled AsyncTask skips onPostExecute, so the running load can no longer call
        // showNotification after dismissal.
        cancelIconLoading();
        service.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) service.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.cancel(101);
        }
    }

    /**
     * At most one message 2 is pending, so several requests before the handler runs lead to a
     * single updateNotification.
     */
    void requestUpdate() {
        if (!this.handler.hasMessages(2)) {
            this.handler.sendEmptyMessage(2);
        }
    }
}
