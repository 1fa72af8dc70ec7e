/*
 * Extends the Cast mini controller so it shows the channel logo and the current program title.
 * accept stores the playback item to show. The epgObserver follows PlaybackManager's
 * current-program holder and moves this fragment's subscription to whichever ChannelCurrentProgram
 * is current; onChanged then receives that program. Both paths store their value and call
 * updateView, which posts a MiniControllerUpdater to the view so bindStream runs on the view's
 * queue. A CastSessionBinder is added in onResume and removed in onPause; the observers are
 * removed in onDestroy.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

import epg.core.model.program.ProgramInfo;
import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.icons.ChannelSettings;
import ru.bellevio.android.iptv.common.logging.AppLogger;
import ru.bellevio.android.iptv.common.player.progress.CatchupProgress;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

public class IptvMiniControllerFragment extends MiniControllerFragment implements Observer, Consumer {

    private static final String TAG = IptvMiniControllerFragment.class.getSimpleName();

    private CastSessionBinder castListener;

    private ImageView logoView;
    private TextView titleView;

    private ProgramInfo currentProgram;

    private ChannelSettings logoLoader;
    private PlaybackItem pendingStream;

    /**
     * Receiving the same ChannelCurrentProgram again is ignored, which avoids registering this
     * fragment on it twice. A different one replaces the old subscription.
     */
    private final Observer epgObserver = new Observer() {
        @Override
        public void onChanged(Object o) {
            ChannelCurrentProgram epg = (ChannelCurrentProgram) o;
            if (epg == currentEpg)
                return;

            if (currentEpg != null)
                currentEpg.removeObserver(IptvMiniControllerFragment.this);

            currentEpg = epg;

            if (epg != null)
                epg.addObserver(IptvMiniControllerFragment.this);
        }
    };

    private ChannelCurrentProgram currentEpg;

    @Override
    public void onChanged(@Nullable Object o) {
        ProgramInfo program = (ProgramInfo) o;

        // While detached, the update is dropped and currentProgram keeps its old value.
        if (getContext() == null)
            return;

        currentProgram = program;
        updateView();
    }

    @Override
    public void accept(@Nullable Object o) {
        pendingStream = (PlaybackItem) o;
        updateView();
    }

    private void updateView() {
        PlaybackItem stream = pendingStream;
        // Nothing is drawn until a stream has been accepted and the view exists.
        if (stream == null)
            return;
        View view = getView();
        if (view == null) {
            return;
        }

        view.post(new MiniControllerUpdater(this, stream, view));
    }

    public void bindStream(PlaybackItem stream, View view) {

        // logoLoader is set in onActivityCreated, so binding relies on that having run first.
        logoLoader.loadLogo(logoView, stream.getChannel().getIconUrl(), null);

        ProgramInfo program;
        // INVISIBLE hides the title but keeps its layout space when there is no program or the
        // program is a placeholder.
        if (currentProgram == null || CatchupProgress.isPlaceholderProgram(view.getContext(), (program = currentProgram)))
            titleView.setVisibility(View.INVISIBLE);
        else {
            titleView.setText(program.getTitle());
            titleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.logoLoader = ChannelSettings.getInstance(requireContext());
        PlaybackManager.getInstance().getCurrentProgram().addObserver(epgObserver);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // If a lookup throws, the error is logged and the view is still returned with the fields
        // left as they were.
        try {
            titleView = view.findViewById(R.id.mini_controller_program_title);
            logoView = view.findViewById(R.id.mini_controller_logo);
        } catch (Exception e) {
            AppLogger.getInstance().logError(TAG,
                    "Error inflating Chromecast mini controller fragment", e);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PlaybackManager.getInstance().getCurrentProgram().removeObserver(epgObserver);

        if (currentEpg != null)
            currentEpg.removeObserver(this);
    }

    @Override
    public void onPause() {
        ChromecastService.getInstance(requireContext()).removeListener(castListener);
        // A new binder is created on every resume, so the old one is dropped here.
        castListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        castListener = new CastSessionBinder(requireContext(), this);
        // notifyCurrent is true so a session that is already connected is reported straight away.
        ChromecastService.getInstance(requireContext())
                .addListener(castListener, true);
    }
}
