/*
 * Keeps one process-wide object that follows the Cast session and loads channels onto the
 * receiver. The constructor obtains the shared CastContext only when casting is not disabled and
 * Play services report success. It then registers an internal session listener that updates the
 * connected flag and also holds the listeners added through addListener. startCast turns a
 * PlaybackItem into MediaInfo with a title, an icon, a MIME type guessed from the URL, and custom
 * data holding url, key, catchup and codec. It registers a one-shot status callback and then loads
 * the media. parseStreamInfo reads that custom data back, falling back to lastMedia when the
 * receiver reports none. When Cast is available, the constructor checks for the main thread, so
 * the first getInstance call must be made there.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.LifecycleObserver;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.images.ImageUrlResolver;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.event.EventDispatcher;
import ru.bellevio.android.iptv.common.player.event.PlayerEvent;
import ru.bellevio.android.iptv.common.player.routing.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.ChannelValidator;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;
import ru.bellevio.android.iptv.common.util.AppUtils;

/**
 * Tracks the Cast session and sends channels to the receiver.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ChromecastService implements LifecycleObserver {

    private static final String TAG = ChromecastService.class.getSimpleName();
    /**
     * These keys name the fields of the custom data JSON. buildCustomData writes them and
     * parseStreamInfo reads them, so both sides must use the same names.
     */
    private static final String KEY_URL = "iptv_url";
    private static final String KEY_KEY = "iptv_key";
    private static final String KEY_CODEC = "iptv_codec";
    private static final String KEY_CATCHUP = "iptv_catchup";

    private static final Map<String, String> MIME_TYPES = new LinkedHashMap<>();

    static {
        MIME_TYPES.put(".htm", "text/html");
        MIME_TYPES.put(".html", "text/html");
        MIME_TYPES.put(".txt", "text/plain");
        MIME_TYPES.put(".xml", "text/xml");
        MIME_TYPES.put(".dtd", "text/dtd");
        MIME_TYPES.put(".css", "text/css");

        MIME_TYPES.put(".gif", "image/gif");
        MIME_TYPES.put(".jpe", "image/jpeg");
        MIME_TYPES.put(".jpg", "image/jpeg");
        MIME_TYPES.put(".jpeg", "image/jpeg");
        MIME_TYPES.put(".png", "image/png");
        MIME_TYPES.put(".pct", "image/x-pict");
        MIME_TYPES.put(".mpjpeg", "multipart/x-mixed-replace; boundary=7b3cc56e5f51db803f790dad720ed50a");

        MIME_TYPES.put(".avi", "video/avi");
        MIME_TYPES.put(".asf", "video/x-ms-asf");

        MIME_TYPES.put(".m1a", "audio/mpeg");
        MIME_TYPES.put(".m2a", "audio/mpeg");
        MIME_TYPES.put(".m1v", "video/mpeg");
        MIME_TYPES.put(".m2v", "video/mpeg");

        MIME_TYPES.put(".mp2", "audio/mpeg");
        MIME_TYPES.put(".mp3", "audio/mpeg");
        MIME_TYPES.put(".mpa", "audio/mpeg");
        MIME_TYPES.put(".mpg", "video/mpeg");
        MIME_TYPES.put(".mpeg", "video/mpeg");
        MIME_TYPES.put(".mpe", "video/mpeg");

        MIME_TYPES.put(".mov", "video/quicktime");
        MIME_TYPES.put(".moov", "video/quicktime");

        MIME_TYPES.put(".oga", "audio/ogg");
        MIME_TYPES.put(".ogg", "application/ogg");
        MIME_TYPES.put(".ogm", "application/ogg");
        MIME_TYPES.put(".ogv", "video/ogg");
        MIME_TYPES.put(".ogx", "application/ogg");
        MIME_TYPES.put(".opus", "audio/ogg; codecs=opus");
        MIME_TYPES.put(".spx", "audio/ogg");

        MIME_TYPES.put(".wav", "audio/wav");
        MIME_TYPES.put(".wma", "audio/x-ms-wma");
        MIME_TYPES.put(".wmv", "video/x-ms-wmv");

        MIME_TYPES.put(".webm", "video/webm");
    }

    /**
     * Created lazily and guarded by the class lock in getInstance.
     */
    private static ChromecastService instance;

    /**
     * Fixed at construction. When it is false, every Cast-facing method returns early, returns
     * null, or does nothing.
     */
    private final boolean castAvailable;

    /**
     * The application context is kept so the long-lived singleton does not hold an activity.
     */
    private final Context appContext;

    /**
     * Written only through setConnected by the session listener. It is already true during
     * "starting", so it can be true while getActiveSession still returns null because the session
     * is not yet connected.
     */
    private boolean connected;

    /**
     * Content id and custom data of the last loaded media, used when the receiver reports no custom data.
     */
    private Pair<String, JSONObject> lastMedia;

    /**
     * The context is used only on the first call, which creates the instance; later calls ignore
     * their argument.
     */
    public static ChromecastService getInstance(Context context) {
        synchronized (ChromecastService.class) {
            if (instance == null) {
                instance = new ChromecastService(context);
            }

            return instance;
        }
    }

    @NonNull
    public JSONObject buildCustomData(PlaybackItem stream) {
        Channel channel = stream.getChannel();
        JSONObject jsonObj = new JSONObject();
        try {
            // The key is stored as a string, and parseStreamInfo reads it back with getString.
            jsonObj.put(KEY_URL, channel.getUrl());
            jsonObj.put(KEY_KEY, String.valueOf(channel.getKey()));

            CatchupOptions catchup = channel.getCatchupOptions();
            // JSONObject.put with a null value removes the key. With no catchup options the field
            // is absent, so parseStreamInfo's getJSONObject throws and catchup is left unset on
            // the restored item.
            jsonObj.put(KEY_CATCHUP, catchup == null ? null : catchup.toJson());
            jsonObj.put(KEY_CODEC, channel.getStreamSettings().getDecoderMode(true));
        } catch (JSONException e) {
            // On a JSON error, the fields added so far are still returned; the method never
            // returns null.
            AppLogger.getInstance().logError(TAG, "Custom data error for " + stream, e);
        }
        return jsonObj;
    }

    public void disconnect(boolean stopCasting) {
        // The flag is passed straight to endCurrentSession. This does nothing when Cast is
        // unavailable.
        if (castAvailable) {
            CastContext.getSharedInstance(appContext).getSessionManager().endCurrentSession(stopCasting);
        }
    }

    public String getCastDeviceName() {
        String result = null;
        // The name is null when there is no connected session or the session has no device.
        CastSession session = getActiveSession();
        if (session != null) {
            CastDevice device = session.getCastDevice();
            if(device != null) {
                result = device.getFriendlyName();
            }
        }

        return result;
    }

    /**
     * Returns null when Cast is unavailable, when there is no session, or when the session is
     * not connected.
     */
    public CastSession getActiveSession() {
        CastSession session = null;
        if (castAvailable) {
            session =
                    CastContext.getSharedInstance(appContext).getSessionManager().getCurrentCastSession();

            if (session != null && !session.isConnected()) {
                session = null;
            }
        }

        return session;
    }

    /**
     * Null when there is no active connected session or the session has no media client.
     */
    @Nullable
    public RemoteMediaClient getRemoteMediaClient() {
        RemoteMediaClient remoteClient = null;
        CastSession session = getActiveSession();
        if (session != null) {
            remoteClient = session.getRemoteMediaClient();
        }

        return remoteClient;
    }

    public boolean isAvailable() {
        return castAvailable;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Reads the stream currently loaded on the receiver.
     */
    public StreamInfo restoreState(PlaybackItem currentStream) {
        StreamInfo result = null;
        // This looks up the singleton again, which is this same object.
        ChromecastService instance = getInstance(appContext);

        RemoteMediaClient remoteClient = instance.getRemoteMediaClient();
        if (remoteClient != null) {
            result = parseStreamInfo(currentStream, remoteClient.getMediaInfo());
        } else {
            // With no remote client, an empty StreamInfo with null stream and null codec is
            // returned, never null.
            result = new StreamInfo();
        }

        return result;
    }

    /**
     * Always returns a non-null StreamInfo. Its fields stay null when mediaInfo is null, when no
     * custom data is available, or when url or key is missing.
     */
    public StreamInfo parseStreamInfo(PlaybackItem currentStream, MediaInfo mediaInfo) {
        StreamInfo result = new StreamInfo();

        if (mediaInfo != null) {
            Context context = appContext;

            JSONObject remoteCustomData = mediaInfo.getCustomData();
            if (remoteCustomData == null) {
                // No custom data from the receiver: fall back to the last loaded media
                if (lastMedia == null || !lastMedia.first.equals(mediaInfo.getContentId())) {
                    return result;
                }
                remoteCustomData = lastMedia.second;
                if (remoteCustomData == null) {
                    return result;
                }
            } else {
                // Receiver-supplied data is remembered so a later status for the same content
                // without custom data can still be parsed.
                lastMedia = new Pair<>(mediaInfo.getContentId(), remoteCustomData);
            }

            try {
                String url = remoteCustomData.getString(KEY_URL);
                String id = remoteCustomData.getString(KEY_KEY);

                // The caller's item is reused when its URL matches. Otherwise the item is rebuilt
                // from the key, URL and content id. Catchup options are reapplied only to a
                // rebuilt item.
                if (currentStream == null || !url.equals(currentStream.getChannel().getUrl())) {
                    currentStream = ChannelValidator.restoreItem(context, id, url, Uri.parse(mediaInfo.getContentId()));
                    if (currentStream != null) {
                        try {
                            currentStream.getChannel()
                                    .setCatchupOptions(CatchupOptions.fromJson(remoteCustomData.getJSONObject(KEY_CATCHUP)));
                        } catch (JSONException ignored) {}
                    }
                }

                result.stream = currentStream;

                try {
                    // The codec is parsed by enum name. A missing key or a name not in DecoderMode
                    // falls back to AUTO.
                    result.codec = StreamSettings.DecoderMode.valueOf(remoteCustomData.getString(KEY_CODEC));
                } catch (Exception e) {
                    result.codec = StreamSettings.DecoderMode.AUTO;
                }
            } catch (JSONException e) {
                // custom data lacks url or key: nothing to restore
            }
        }

        return result;
    }

    public static class StreamInfo {
        public PlaybackItem stream;
        public StreamSettings.DecoderMode codec;
    }

    /**
     * Each event sets the connected flag first, then delegates to the base CastSessionListener,
     * which also holds the listeners from addListener. Starting, started, resuming and resumed
     * count as connected; ending, ended, suspended and failures count as disconnected.
     */
    private final CastSessionListener sessionListener = new CastSessionListener() {
        @Override
        public void onSessionStarted(@NonNull Session session, @NonNull String sessionId) {
            ChromecastService.this.setConnected(true);
            super.onSessionStarted(session, sessionId);
        }

        @Override
        public void onSessionEnded(@NonNull Session session, int error) {
            ChromecastService.this.setConnected(false);
            super.onSessionEnded(session, error);
        }

        @Override
        public void onSessionResuming(@NonNull Session session, @NonNull String sessionId) {
            ChromecastService.this.setConnected(true);
            super.onSessionResuming(session, sessionId);
        }

        @Override
        public void onSessionResumeFailed(@NonNull Session session, int error) {
            ChromecastService.this.setConnected(false);
            super.onSessionResumeFailed(session, error);
        }

        @Override
        public void onSessionSuspended(@NonNull Session session, int error) {
            ChromecastService.this.setConnected(false);
            super.onSessionSuspended(session, error);
        }

        @Override
        public void onSessionStarting(@NonNull Session session) {
            ChromecastService.this.setConnected(true);
            super.onSessionStarting(session);
        }

        @Override
        public void onSessionStartFailed(@NonNull Session session, int error) {
            ChromecastService.this.setConnected(false);
            super.onSessionStartFailed(session, error);
        }

        @Override
        public void onSessionResumed(@NonNull Session session, boolean wasSuspended) {
            ChromecastService.this.setConnected(true);
            super.onSessionResumed(session, wasSuspended);
        }

        @Override
        public void onSessionEnding(@NonNull Session session) {
            ChromecastService.this.setConnected(false);
            super.onSessionEnding(session);
        }
    };

    private ChromecastService(Context context) {
        this.appContext = context.getApplicationContext();
        // isCastDisabled short-circuits the check, so Play services are not queried when casting
        // is turned off.
        boolean playServicesReady = !AppUtils.isCastDisabled(context) && com.google.android.gms.common.GoogleApiAvailability
                .getInstance().isGooglePlayServicesAvailable(context, com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) ==
                ConnectionResult.SUCCESS;

        CastContext castContext = null;
        if (playServicesReady) {
            try {
                // getSharedInstance can throw. The error is logged and castAvailable stays false.
                castContext = CastContext.getSharedInstance(context);
            } catch (Exception e) {
                AppLogger.getInstance().logError(TAG, "Error get cast context", e);
            }
        }
        this.castAvailable = castContext != null;

        // Follow session events and report an already connected session
        if  (castAvailable) {
            SessionManager sessionManager = castContext.getSessionManager();
            // This throws when the constructor is not running on the main thread.
            com.google.android.gms.common.internal.Preconditions.checkMainThread("Must be called from the main thread.");
            // Registering for Session.class delivers events for every session type, not only Cast
            // sessions.
            sessionManager.addSessionManagerListener(sessionListener, Session.class);
            // A session that was already connected is reported by hand, starting then started, so connected is
            // true at once instead of waiting for the next session event.
            Session session = sessionManager.getCurrentCastSession();
            if (session != null && session.isConnected()) {
                sessionListener.onSessionStarting(session);
                sessionListener.onSessionStarted(session, session.getSessionId());
            }
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        // The value is also recorded as a crash-report custom key, so reports show whether casting
        // was on.
        FirebaseCrashlytics.getInstance().setCustomKey("chromecast_connected", connected);
    }

    public boolean openPlayer(Activity activity, PlaybackItem channel) {
        // When not connected, nothing is launched and the caller gets false to handle playback
        // itself.
        if (!connected) {
            return false;
        }

        PlayerLauncher.launch(activity, channel);

        return true;
    }

    /**
     * Returns silently when the item is null, when there is no connected session, or when the
     * session has no media client.
     */
    public void startCast(
            Context context,
            PlaybackItem item,
            PlayerStartParams params,
            SessionListener mListener,
            EventDispatcher dispatcher
    ) {
        if (item == null) {
            return;
        }

        ChromecastService service = getInstance(context);
        CastSession castSession =
                service.getActiveSession();
        if (castSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient == null) {
            Log.w(TAG, "start(): null RemoteMediaClient");
            return;
        }

        final int index = 0;

        // Everything sent to the receiver comes from the item returned here, not from the item
        // passed in.
        PlaybackItem toSendItem = CatchupHelper.applyStartSeek(item, params, true);

        CastDevice castDevice = castSession.getCastDevice();

        final MediaMetadata mediaMetadata = new MediaMetadata(index);

        final Channel channel = toSendItem.getChannel();

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, AppUtils.getChannelTitle(context, channel));

        try {
            String imageUrl = channel.getIconUrl();
            if (imageUrl != null) {
                // The icon URL is resolved with size 480 and URL-decoded before parsing. A
                // URISyntaxException is logged and the media is sent without an image.
                String resolvedUrl = ImageUrlResolver.getInstance(context).resolve(imageUrl, 480);

                mediaMetadata.addImage(new WebImage(
                        Uri.parse(URLDecoder.decode(resolvedUrl)), 0, 0));
            }
        } catch (URISyntaxException e) {
            AppLogger.getInstance().logError(TAG, "Error retrieve icon", e);
        }

        String url = toSendItem.getUri().toString();

        MediaInfo.Builder mediaBuilder = new MediaInfo.Builder(url);
        mediaBuilder.setStreamType(2);

        String mimeType = null;
        for (Map.Entry<String, String> entry : MIME_TYPES.entrySet()) {
            if (url.contains(entry.getKey())) {
                mimeType = entry.getValue();
                break;
            }
        }

        // When no table key occurs in the URL, the generic binary type is used.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        mediaBuilder.setContentType(mimeType);
        mediaBuilder.setMetadata(mediaMetadata);
        mediaBuilder.setCustomData(buildCustomData(toSendItem));

        MediaInfo mediaInfo = mediaBuilder.build();

        MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder();
        Long position = toSendItem.getPosition();
        // The play position is set only when the item has one; otherwise the receiver's default
        // applies.
        if (position != null) {
            builder.setPlayPosition(position);
        }
        // Autoplay is on unless params is non-null and paused is exactly TRUE. For example,
        // params.paused == null gives autoplay true.
        builder.setAutoplay(!(params != null && Boolean.TRUE.equals(params.paused)));

        // This snapshot of what the receiver plays before the load lets the callback decide
        // whether the media changed.
        StreamInfo currentStream = service.restoreState(null);
        // The callback is registered before load so it sees the first status update caused by this
        // load.
        remoteMediaClient.registerCallback(new RemoteMediaCallback(
                toSendItem,
                currentStream,
                dispatcher,
                remoteMediaClient,
                params == null? null : params.callback));

        // The sent URL is also the MediaInfo content id. If the receiver later reports that id
        // with no custom data, parseStreamInfo uses this remembered copy.
        lastMedia = new Pair<>(toSendItem.getUri().toString(), mediaInfo.getCustomData());

        remoteMediaClient.load(mediaInfo, builder.build())
                .setResultCallback(new LoadResultCallback(mListener, toSendItem, remoteMediaClient,
                        castDevice));
    }

    /**
     * A status code of 2103 notifies nothing. Otherwise isSuccess() chooses between onMediaLoaded and
     * onCastConnected.
     */
    private static class LoadResultCallback implements ResultCallback {
        private final SessionListener listener;
        private final PlaybackItem item;
        private final RemoteMediaClient mediaClient;
        private final CastDevice device;

        LoadResultCallback(
                SessionListener listener,
                PlaybackItem item,
                RemoteMediaClient mediaClient,
                CastDevice castDevice) {
            this.listener = listener;
            this.item = item;
            this.mediaClient = mediaClient;
            this.device = castDevice;
        }

        @Override
        public void onResult(@NonNull Result result) {
            // This cast relies on the result coming from RemoteMediaClient.load.
            Status status = ((RemoteMediaClient.MediaChannelResult) result).getStatus();
            if (status.getStatusCode() == 2103) {
                return;
            }
            if (status.isSuccess()) {
                listener.onMediaLoaded(item, mediaClient);
            } else {
                // A failed load hands the listener the item and the device instead of the media
                // client.
                listener.onCastConnected(item, device);
            }
        }
    }

    /**
     * Works once: the first status update dispatches player events, then the callback unregisters
     * itself and runs the optional completion.
     */
    private static class RemoteMediaCallback extends RemoteMediaClient.Callback {
        private final PlaybackItem item;
        private final StreamInfo playback;
        private final EventDispatcher listener;
        private final RemoteMediaClient mediaClient;
        private final Runnable onFinished;

        RemoteMediaCallback(
                PlaybackItem item,
                StreamInfo playback,
                EventDispatcher listener,
                RemoteMediaClient remoteClient,
                @Nullable Runnable onFinished) {
            this.item = item;
            this.playback = playback;
            this.listener = listener;
            this.mediaClient = remoteClient;
            this.onFinished = onFinished;
        }

        @Override
        public void onStatusUpdated() {
            // MediaChanged is sent only when the loaded item differs from the stream the receiver
            // held before the load.
            if (!item.isSame(playback.stream)) {
                listener.dispatch(PlayerEvent.MediaChanged);
            }
            listener.dispatch(PlayerEvent.Opening);
            listener.dispatch(PlayerEvent.SeekableChanged);
            listener.dispatch(PlayerEvent.LengthChanged);

            // Unregistering here stops later status updates from dispatching again, so onFinished
            // runs at most once.
            mediaClient.unregisterCallback(this);

            if (onFinished != null) {
                onFinished.run();
            }
        }
    }

    /**
     * Registers a session listener; when notifyCurrent is set, the current session is reported to it first.
     */
    @MainThread
    public void addListener(SessionManagerListener sessionListener, boolean notifyCurrent) {
        // When Cast is unavailable the listener is never registered and is never notified.
        if (!castAvailable) {
            return;
        }

        // Notify current session to listener if requested
        if (notifyCurrent) {
            // This replays the same starting then started sequence the constructor uses for a session that is
            // already connected.
            Session currentSession = getActiveSession();
            if (currentSession != null) {
                sessionListener.onSessionStarting(currentSession);
                sessionListener.onSessionStarted(currentSession, currentSession.getSessionId());
            }
        }

        // The listener is added after the replay, so the current session is not reported to it
        // twice.
        this.sessionListener.addListener(sessionListener);
    }

    public void removeListener(SessionManagerListener sessionListener) {
        if (castAvailable) {
            // This does nothing when Cast is unavailable, matching addListener, which never
            // registered the listener.
            this.sessionListener.removeListener(sessionListener);
        }
    }

    /**
     * Receives the load outcome from LoadResultCallback.
     */
    public interface SessionListener {
        void onCastConnected(PlaybackItem item, CastDevice device);
        void onMediaLoaded(PlaybackItem item, RemoteMediaClient remoteClient);
    }

    /**
     * Ignores both callbacks, for startCast callers that need no load result.
     */
    public static SessionListener noOpListener = new SessionListener() {
        @Override
        public void onCastConnected(PlaybackItem item, CastDevice device) {}

        @Override
        public void onMediaLoaded(PlaybackItem item, RemoteMediaClient remoteClient) {}
    };
}
