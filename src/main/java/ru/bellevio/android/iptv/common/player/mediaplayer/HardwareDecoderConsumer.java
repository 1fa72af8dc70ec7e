/*
 * Schedules a VideoActivityStartTask in hardware decoder mode: the host's fragment host is taken
 * as a VideoActivity, the task is built for it, and it is posted to that activity's UI thread
 * wrapped in a UiRunnable. One stateless instance is shared.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.UiRunnable;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.VideoActivityStartTask;
import ru.bellevio.android.iptv.common.player.media.StreamSettings;

public final class HardwareDecoderConsumer implements Consumer<PlayerHost>
{
	@NonNull
	public static final HardwareDecoderConsumer INSTANCE = new HardwareDecoderConsumer();

	@Override
	public final void accept(PlayerHost host)
	{
		VideoActivity activity = ((VideoActivity)host.getFragmentHost());
		VideoActivityStartTask task = new VideoActivityStartTask(activity, StreamSettings.DecoderMode.HARDWARE);

		// runOnUiThread runs the wrapped task at once when already on the UI thread, otherwise
		// queues it there.
		activity.runOnUiThread(new UiRunnable(activity, task));
	}

	private HardwareDecoderConsumer()
	{

	}
}
