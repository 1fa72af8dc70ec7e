package app.proto;

import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;

public final class RemainingTimeTextUpdater extends com.google.android.gms.cast.framework.media.f.a
        implements com.google.android.gms.cast.framework.media.d_2.d_3 {
    private final com.google.android.gms.cast.framework.media.f.c_2 formatter;
    private final TextView textView;

    public RemainingTimeTextUpdater(TextView view, com.google.android.gms.cast.framework.media.f.c_2 timeFormatter) {
        textView = view;
        formatter = timeFormatter;
        view.setText(view.getContext().getString(2131755102));
    }

    @Override
    public final void b(long elapsed, long total) {
        updateText();
    }

    @Override
    public final void c() {
        updateText();
    }

    @Override
    public final void e(com.google.android.gms.cast.framework.c_2 castSession) {
        super.e(castSession);
        com.google.android.gms.cast.framework.media.d_2 remoteMediaClient = a();
        if (remoteMediaClient != null) {
            remoteMediaClient.c(this, 1000L);
        }
        updateText();
    }

    @Override
    public final void f() {
        com.google.android.gms.cast.framework.media.d_2 remoteMediaClient = a();
        if (remoteMediaClient != null) {
            remoteMediaClient.D(this);
        }
        super.f();
        updateText();
    }

    // Shows the formatted time, or the placeholder text while no media session is active.
    final void updateText() {
        String text;
        long time;
        TextView target;
        com.google.android.gms.cast.framework.media.d_2 remoteMediaClient = a();
        if (remoteMediaClient == null || !remoteMediaClient.o()) {
            target = textView;
            text = target.getContext().getString(2131755102);
        } else {
            long reported = remoteMediaClient.g();
            if (reported == MediaInfo.u) {
                time = remoteMediaClient.n();
            } else {
                time = reported;
            }
            target = textView;
            text = formatter.l(time);
        }
        target.setText(text);
    }
}
