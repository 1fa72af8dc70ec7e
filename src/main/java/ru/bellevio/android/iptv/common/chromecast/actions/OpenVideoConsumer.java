/*
 * Singleton consumer that, given the activity's PlayerHost, starts the video screen in hardware
 * decoder mode on that activity's UI thread. CastPlayer passes it to runOnActivity after starting
 * a cast.
 */
package ru.bellevio.android.iptv.common.chromecast.actions;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.UiRunnable;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.VideoActivityStartTask;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;

public final class OpenVideoConsumer implements Consumer {

    public static final OpenVideoConsumer INSTANCE = new OpenVideoConsumer();

    private OpenVideoConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        // The argument must be a PlayerHost whose fragment host is a VideoActivity; anything else
        // fails with ClassCastException.
        PlayerHost playerHost = (PlayerHost) obj;

        PlayerHost.FragmentManagerProvider host = playerHost.getFragmentHost();
        StreamSettings.DecoderMode decoderMode = StreamSettings.DecoderMode.HARDWARE;
        VideoActivity videoActivity = (VideoActivity) host;
        VideoActivityStartTask videoActivityStartTask = new VideoActivityStartTask(videoActivity, decoderMode);
        videoActivity.runOnUiThread(new UiRunnable(videoActivity, videoActivityStartTask));
    }
}
