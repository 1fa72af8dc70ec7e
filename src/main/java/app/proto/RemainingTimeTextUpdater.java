/*
 * Cast UI controller that keeps a TextView showing a media time taken from the connected session's
 * RemoteMediaClient. It subscribes as a progress listener when a session connects and unsubscribes
 * when it ends. Every progress, status and session callback funnels into updateText, which shows a
 * fixed string resource while no media session exists.
 */
package app.proto;

import android.text.format.DateUtils;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;

public final class RemainingTimeTextUpdater extends com.google.android.gms.cast.framework.media.uicontroller.UIController
        implements com.google.android.gms.cast.framework.media.RemoteMediaClient.ProgressListener {
    private final TextView textView;

    public RemainingTimeTextUpdater(TextView view) {
        textView = view;
        // The view shows the placeholder text before any session connects.
        view.setText(view.getContext().getString(2131755102));
    }

    @Override
    public final void onProgressUpdated(long elapsed, long total) {
        updateText();
    }

    @Override
    public final void onMediaStatusUpdated() {
        updateText();
    }

    @Override
    public final void onSessionConnected(com.google.android.gms.cast.framework.CastSession castSession) {
        super.onSessionConnected(castSession);
        com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            // Asks for progress callbacks about once a second (1000 ms).
            remoteMediaClient.addProgressListener(this, 1000L);
        }
        updateText();
    }

    @Override
    public final void onSessionEnded() {
        com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            // The listener is removed before super.onSessionEnded runs, while the client is still
            // reachable from this controller.
            remoteMediaClient.removeProgressListener(this);
        }
        super.onSessionEnded();
        // Refreshes the text to match the ended session.
        updateText();
    }

    // Shows the formatted time, or the placeholder text while no media session is active.
    final void updateText() {
        String text;
        long time;
        TextView target;
        com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null || !remoteMediaClient.hasMediaSession()) {
            target = textView;
            text = target.getContext().getString(2131755102);
        } else {
            long reported = remoteMediaClient.getApproximateLiveSeekableRangeEnd();
            // When no live seekable end is known, the stream duration is shown instead.
            if (reported == MediaInfo.UNKNOWN_DURATION) {
                time = remoteMediaClient.getStreamDuration();
            } else {
                time = reported;
            }
            // Times are in milliseconds; dividing by 1000 gives whole seconds, so 125000 ms shows
            // as 02:05.
            target = textView;
            // the SDK's own formatter is internal; DateUtils gives the same [H:]MM:SS
            text = DateUtils.formatElapsedTime(time / 1000);
        }
        target.setText(text);
    }
}
