/*
 * Connects a ProgressController to the app. bind waits for the playback service to subscribe and
 * attach the controller, and registers observers on the current channel and current programme;
 * unbind reverses both. A channel change with catchup options replaces the controller's tvg
 * programme with a one-programme timeline, while programme updates pass straight through. Calls
 * should come in bind/unbind pairs, since the same observer instances are added and removed.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import java.util.Collections;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceHolder;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.ListProgramTimeline;
import ru.bellevio.android.iptv.common.tvg.TvgSourceManager;

/**
 * Связывает {@link ProgressController} с {@link PlaybackManager}, {@link PlaybackItem}, {@link PlaybackService}.
 * <p>
 * Позволяет передавать текущее состояние прогресса воспроизведения в контрол,
 * в нем можно осуществить перемотку.
 */
public class ProgressBinder {

    private final FragmentActivity activity;

    private final Observer stateObserver;

    private final Observer programObserver;

    private final ProgressController controller;

    public ProgressBinder(FragmentActivity activity, MediaControllerCallbacks callbacks) {
        this.activity = activity;
        // Main-looper handler, so posted refreshes reach the view on the UI thread.
        this.controller = new ProgressController(TvgSourceManager.DEFAULT_LISTENER,
                callbacks,
                new Handler(Looper.getMainLooper()));
        this.programObserver = new CurrentProgramObserver(controller);
        this.stateObserver = new PlayerStateObserver(this);
    }

    /**
     * Запускает обновление контрола.
     */
    public void bind() {
        // Attachment happens when the service becomes available, while the observers below
        // register at once; until then selectProgressSource returns the empty source.
        PlaybackServiceHolder.whenAvailable(activity, new ServiceAttachConsumer(this));

        PlaybackManager mgr = PlaybackManager.getInstance();
        mgr.getCurrentChannelHolder().addObserver(stateObserver);
        mgr.getCurrentProgram().addObserver(programObserver);
    }

    public ProgressController getController() {
        return controller;
    }

    /**
     * Отсоединяет прогресс от плеера и ленты телепрограммы.
     */
    public void unbind() {
        // Only the event listener is removed on detach; the context keeps its service reference.
        PlaybackServiceHolder.whenAvailable(activity, new ServiceDetachConsumer(this));
        PlaybackManager mgr = PlaybackManager.getInstance();
        mgr.getCurrentChannelHolder().removeObserver(stateObserver);
        mgr.getCurrentProgram().removeObserver(programObserver);
    }

    /**
     * Подписывает контроллер на события {@link PlaybackService}.
     */
    public void attachService(PlaybackService service) {
        service.addListener(controller);
        // The service is passed both as the Context and as the PlaybackService, so time formats
        // and resources come from it.
        controller.attach(service, service);
    }

    /**
     * Отписывает контроллер от событий {@link PlaybackService}.
     */
    public void detachService(PlaybackService service) {
        service.removeListener(controller);
    }

    public void onStateChanged(PlaybackItem state) {
        if (state != null) {
            Channel channel = state.getChannel();
            // Only channels carrying catchup options change the tvg programme; null items and
            // plain channels keep the previous one.
            CatchupOptions options = channel.getCatchupOptions();
            if (options != null) {
                // The timeline holds just the catchup programme from the channel's options.
                controller.setTvgProgram(new ChannelCurrentProgram(state,
                        new ListProgramTimeline(channel, Collections.singletonList(options.getProgram()))));
            }
        }
    }
}
