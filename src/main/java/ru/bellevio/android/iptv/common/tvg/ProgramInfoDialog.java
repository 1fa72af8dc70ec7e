/*
 * Shows one program's details in a bottom sheet and, when catch-up playback is possible, a play
 * button. newInstance packs the channel and a ProgramDetails into the arguments, and onViewCreated
 * unpacks them to fill the title, time range, live progress, icon, description and genre chips. It
 * then asks CatchupHelper for options and shows the button only when the program has started and
 * lies within the catch-up window. The host, which is the parent fragment or else the activity,
 * receives the PlaybackItem through OnPlayListener via PlayClickListener. A global layout listener
 * keeps the sheet expanded, and collapsing it dismisses the dialog.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import ru.bellevio.android.iptv.common.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

import ru.bellevio.android.iptv.common.PlaybackManager;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.media.PlaybackItem;
import ru.bellevio.android.iptv.common.player.media.Channel;
import ru.bellevio.android.iptv.common.ui.GenreColors;
import ru.bellevio.android.iptv.common.ui.ImageLoaders;
import ru.bellevio.android.iptv.common.util.TintUtils;
import epg.core.model.program.ProgramInfo;

/** Dialog to display a program's details. */
public class ProgramInfoDialog extends BottomSheetDialogFragment {

    private ImageView iconView;
    private LinearLayoutCompat genresContainer;
    /**
     * Set in onAttach and cleared in onDetach; package-private so PlayClickListener can deliver
     * the item.
     */
    OnPlayListener listener;
    private Picasso imageLoader;

    /**
     * The parent fragment must implement this when there is one, otherwise the host context must;
     * onAttach casts directly, so any other host throws ClassCastException.
     */
    public interface OnPlayListener {
        void onPlay(PlaybackItem playbackItem);
    }

    /**
     * Channel is stored as the extras of a throwaway Intent so it travels in the argument
     * Bundle and can be rebuilt with Channel.fromIntent when the dialog is recreated.
     */
    public static ProgramInfoDialog newInstance(
            @NonNull Channel channelOptions, ProgramDetails program) {
        ProgramInfoDialog dialog = new ProgramInfoDialog();
        Bundle args = new Bundle();
        Intent intent = new Intent();
        channelOptions.writeTo(intent);
        // These keys must match those read back in onViewCreated.
        args.putBundle("channel_options", intent.getExtras());
        args.putParcelable("program", program);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        imageLoader = ImageLoaders.get(context);
        // A parent fragment takes precedence, as when the dialog is shown through a child fragment
        // manager such as ProgramScheduleFragment's.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            this.listener = (OnPlayListener) parentFragment;
        } else {
            this.listener = (OnPlayListener) context;
        }
    }

    @Override
    public @Nullable View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        final Context context = requireContext();
        // The inflater is cloned with the context's current theme so the sheet's views are styled
        // from that theme.
        final LayoutInflater themedInflater =
                inflater.cloneInContext(
                        new ContextThemeWrapper(context, context.getTheme()));
        return themedInflater.inflate(2131492946, container, false);
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();

        // Only for retained instances: the dismiss message is cleared before the view is torn
        // down, so it is not dispatched then.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Both references are dropped so the detached dialog holds nothing from its host.
        this.listener = null;
        this.imageLoader = null;
        super.onDetach();
    }

    private TextView titleView;
    private TextView timeView;
    private ProgressBar progressBar;
    private TextView descriptionView;
    private TextView genreView;
    private Button actionButton;

    /**
     * Peek height is set to 0, so the collapsed state leaves nothing visible; treating it as a
     * dismissal closes the dialog instead of leaving an empty sheet.
     */
    private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dismissAllowingStateLoss();
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
            };

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Runs on every global layout pass and re-forces the expanded state; the cast
                    // holds because a BottomSheetDialogFragment creates a BottomSheetDialog.
                    final BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                    final BottomSheetBehavior<FrameLayout> behavior =
                            BottomSheetBehavior.from(
                                    (FrameLayout) dialog.findViewById(2131296437));
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // With zero peek height a downward drag goes straight to collapsed, which the
                    // callback turns into a dismissal.
                    behavior.setPeekHeight(0);
                    behavior.setBottomSheetCallback(bottomSheetCallback);
                }
            };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.title);
        timeView = view.findViewById(R.id.time);
        progressBar = view.findViewById(2131296658);
        TintUtils.tintProgressBar(progressBar);
        // The bar uses 1000 steps, and the same maximum is passed to getProgress as its scale.
        progressBar.setMax(1000);
        iconView = view.findViewById(R.id.icon);
        descriptionView = view.findViewById(2131296738);
        genreView = view.findViewById(2131296436);
        genresContainer = view.findViewById(2131296386);
        actionButton = view.findViewById(2131296686);

        // The listener is registered before the argument checks, so it is attached even when the
        // dialog dismisses itself below.
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(layoutListener);

        // Each missing piece (arguments, the current playlist, the program or the channel)
        // dismisses the dialog and stops filling the views.
        Bundle args = getArguments();
        if (args == null) {
            dismissAllowingStateLoss();
            return;
        }

        Playlist playlist = PlaybackManager.getInstance().getPlaylist();
        if (playlist == null) {
            dismissAllowingStateLoss();
            return;
        }

        ProgramDetails program = args.getParcelable("program");
        if (program == null) {
            dismissAllowingStateLoss();
            return;
        }

        Bundle channelOptionsBundle = args.getBundle("channel_options");
        if (channelOptionsBundle == null) {
            dismissAllowingStateLoss();
            return;
        }

        // Rewraps the bundle in an Intent to undo the packing done in newInstance.
        final Intent intent = new Intent().putExtras(channelOptionsBundle);
        final Channel channelOptions =
                Channel.fromIntent(intent, getContext());
        if (channelOptions == null) {
            dismissAllowingStateLoss();
            return;
        }

        // Define title.
        setTextOrHide(titleView, program.getTitle());

        // Define time.
        final long localStartTime = program.getStartTime();
        // Uses the device's time format, so start and end render as a range such as 19:00 - 20:30
        // or its 12-hour equivalent.
        final java.text.DateFormat timeFormat =
                android.text.format.DateFormat.getTimeFormat(getActivity());
        timeView.setText(
                timeFormat.format(new Date(localStartTime))
                        + " - "
                        + timeFormat.format(new Date(program.getEndTime())));

        // Progress.
        final long now = System.currentTimeMillis();
        final long startTime = program.getStartTime();
        final long endTime = program.getEndTime();
        // The bar shows only while the program airs: it must have started at or before now and
        // must end strictly after now, so a program ending exactly now is hidden.
        if (startTime <= now && endTime > now) {
            progressBar.setProgress(program.getProgress(now, progressBar.getMax()));
            progressBar.setVisibility(View.VISIBLE);
        } else progressBar.setVisibility(View.GONE);

        // Icon.
        final String icon = program.getIconUrl();
        // A null or empty URL hides the icon; any other string goes to the loader.
        if (!TextUtils.isEmpty(icon)) {
            imageLoader.load(icon).into(iconView, null);
            iconView.setVisibility(View.VISIBLE);
        } else {
            // Cancelling any pending load stops an earlier request from filling the now hidden
            // view.
            imageLoader.cancelRequest(iconView);
            iconView.setVisibility(View.GONE);
        }

        // Description.
        setTextOrHide(descriptionView, program.getDescription());

        // Genre.
        setTextOrHide(genreView, program.getGenre());

        // Genres.
        final List<String> genres = program.getGenres();
        // An empty list hides the whole chip row.
        if (genres.isEmpty()) {
            genresContainer.setVisibility(View.GONE);
        } else {
            final LayoutInflater genreInflater = getLayoutInflater();
            final LinearLayoutCompat container = genresContainer;
            // Inflates chips until there is at least one per genre, reusing children already
            // present; e.g. 1 existing child and 3 genres inflates 2 more.
            while (container.getChildCount() < genres.size()) {
                genreInflater.inflate(2131492970, container);
            }

            for (int i = 0; i < genres.size(); i++) {
                // Each child is cast to a TextView and its background to a GradientDrawable, so
                // the chip layout must supply both; the fill color comes from GenreColors, keyed
                // by genre name.
                final TextView genre = (TextView) container.getChildAt(i);
                final String genreName = genres.get(i);
                setTextOrHide(genre, genreName);
                // set genre color
                ((GradientDrawable) genre.getBackground())
                        .setColor(GenreColors.instance.getColor(genreName));
            }

            // Surplus children beyond the genre count are hidden by setting null text.
            for (int i = genres.size(); i < container.getChildCount(); i++) {
                setTextOrHide((TextView) container.getChildAt(i), null);
            }
            container.setVisibility(View.VISIBLE);
        }

        // Options are built from the playlist, the channel and a ProgramInfo copy of the program,
        // using the same now as the progress bar.
        final CatchupOptions options =
                CatchupHelper.createOptions(
                        playlist,
                        channelOptions,
                        localStartTime,
                        now,
                        new ProgramInfo(
                                program.getStartTime(),
                                program.getEndTime(),
                                program.getTitle(),
                                program.getId()));

        // Play is offered only when options exist and the program has started. In addition, days
        // must be 0 or less (no window limit), or the start must lie within the last days ×
        // 86400000 ms. For example, with days = 3 a program that started 4 days ago hides the
        // button.
        if (options != null
                && options.getProgram().getStartTime() < now
                && (options.getDays() <= 0
                        || (options.getProgram().getStartTime()
                                >= now - options.getDays() * 86400000L))) {
            // The listener carries this dialog, the channel and the chosen options; focus then
            // moves to the shown button.
            actionButton.setOnClickListener(new PlayClickListener(this, channelOptions, options));
            actionButton.setVisibility(View.VISIBLE);

            // update focus
            actionButton.requestFocus();

        } else actionButton.setVisibility(View.GONE);
    }

    /**
     * A null or empty value both clears the text and hides the view.
     */
    private static void setTextOrHide(TextView textView, String value) {
        textView.setText(value);
        textView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }
}
