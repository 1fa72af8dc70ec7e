/*
 * Wraps an ActivityHost and passes every call straight to it, except the two play calls, which it
 * puts behind a parental-control PIN dialog. When the PIN is verified, a parcelable listener
 * switches parental control off and then replays the play request on the host that the dialog
 * hands back. The listeners carry the request itself, as a playback item in an Intent or as the
 * EPG source, number and URL, so they survive being stored in the dialog fragment's arguments. The
 * wrapped host must also be a Context, since it is cast to one to read settings and build dialogs.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.Nullable;

import ru.bellevio.android.iptv.common.ActivityHost;
import ru.bellevio.android.iptv.common.dialog.DeferredDialogManager;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelsAdapter;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;

public class ParentalControlChannelPlayDecorator implements ActivityHost {
    private final ActivityHost delegate;

    public ParentalControlChannelPlayDecorator(ActivityHost host) {
        this.delegate = host;
    }

    @Override
    public DeferredDialogManager getDialogManager() {
        return delegate.getDialogManager();
    }

    @Override
    public long getPlaylistId() {
        return delegate.getPlaylistId();
    }

    @Override
    public void selectChannel(long id, String title) {
        delegate.selectChannel(id, title);
    }

    @Override
    public void playItem(final PlaybackItem playbackItem) {
        // Only a protected channel with parental control enabled asks for the PIN, and everything
        // else plays at once. The item is saved into the listener so it can be replayed after the
        // PIN.
        if (playbackItem.getChannel().isProtected() && new ParentalControlPrefs((Context) delegate).isEnabled())
            getDialogManager().show(ParentalControlPinDialog.createDialog(new ChannelViewListener(playbackItem), (Context) delegate, false));
        else
            delegate.playItem(playbackItem);
    }

    @Override
    @Nullable
    public ChannelsAdapter.EpgInfoListener getEpgInfoListener() {
        return delegate.getEpgInfoListener();
    }

    @Override
    public void playTvgChannel(long epgSourceId, int channelNumber, String channelUrl, boolean fromEpg) {
        // Only EPG-started requests are gated, and only while parental control is on. The delegate
        // is always called with fromEpg false, so a replayed request is not gated a second time.
        if (!fromEpg || !new ParentalControlPrefs((Context) delegate).isEnabled())
            delegate.playTvgChannel(epgSourceId, channelNumber, channelUrl, false);
        else {
            getDialogManager().show(ParentalControlPinDialog.createDialog(new ChannelTvgListener(epgSourceId, channelNumber, channelUrl), (Context) delegate, false));
        }
    }

    @Override
    public boolean isTimeShift() {
        return delegate.isTimeShift();
    }

    @Override
    public boolean isPaused() {
        return delegate.isPaused();
    }

    @Override
    public boolean isTvMode() {
        return delegate.isTvMode();
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public void updateChannel(long id, int number, String name, boolean isProtected) {
        delegate.updateChannel(id, number, name, isProtected);
    }

    /**
     * Remembers a guide-started play request and replays it once the PIN is accepted.
     */
    private static class ChannelTvgListener implements PinCodeHelper.PinCodeDialogListener {

        private final long epgSource;
        private final int channelId;
        private final String channelUrl;

        ChannelTvgListener(long epgSource, int channelId, String channelUrl) {
            this.epgSource = epgSource;
            this.channelId = channelId;
            this.channelUrl = channelUrl;
        }

        @Override
        public void onPinVerified(final Object activity, final Context context) {
            ActivityHost playChannelListener = ((ActivityHost) activity);
            new ParentalControlPrefs(context).disable();
            playChannelListener.playTvgChannel(epgSource, channelId, channelUrl, false);
        }

        @Override
        public void onPinDenied(Object activity) {
            onDenied();
        }

        public void onDenied() { }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields are written as long, int, string, and the parcel constructor must read them back
         * in that same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(epgSource);
            dest.writeInt(channelId);
            dest.writeString(channelUrl);
        }

        public static final Creator CREATOR = new Creator() {
            public ChannelTvgListener createFromParcel(Parcel in) {
                return new ChannelTvgListener(in);
            }

            public ChannelTvgListener[] newArray(int size) {
                return new ChannelTvgListener[size];
            }
        };

        private ChannelTvgListener(Parcel in) {
            epgSource = in.readLong();
            channelId = in.readInt();
            channelUrl = in.readString();
        }
    }

    /**
     * Keeps a playback item as Intent extras and data so it can be parcelled along with the dialog
     * and rebuilt later.
     */
    private static class ChannelViewListener implements PinCodeHelper.PinCodeDialogListener {

        private final Intent intent;

        ChannelViewListener(final PlaybackItem playbackItem) {
            intent = new Intent();
            playbackItem.writeTo(intent);
        }

        @Override
        public void onPinVerified(final Object activity, final Context context) {
            ActivityHost playChannelListener = ((ActivityHost) activity);
            new ParentalControlPrefs(context).disable();
            // Rebuilding can give null, and then nothing plays, although parental control has
            // already been switched off by this point.
            final PlaybackItem playbackItem = PlaybackItem.fromIntent(intent, context);
            if (playbackItem != null)
                playChannelListener.playItem(playbackItem);
        }

        @Override
        public void onPinDenied(Object activity) {
            onDenied();
        }

        public void onDenied() { }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Extras go first and the data URI as a string second, matching the read order in the
            // parcel constructor.
            dest.writeBundle(intent.getExtras());
            dest.writeString(intent.getData().toString());
        }

        public static final Creator CREATOR = new Creator() {
            public ChannelViewListener createFromParcel(Parcel in) {
                return new ChannelViewListener(in);
            }

            public ChannelViewListener[] newArray(int size) {
                return new ChannelViewListener[size];
            }
        };

        private ChannelViewListener(Parcel in) {
            intent = new Intent();
            intent.putExtras(in.readBundle());
            intent.setData(Uri.parse(in.readString()));
        }
    }
}
