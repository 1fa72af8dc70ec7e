package ru.bellevio.android.iptv.common.player.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One slide-in panel (channels or categories) of a panel pair. The pair's container view is
 * shifted by the panel's width when it expands and shifted back when it collapses.
 */
public class PanelState {

    public static final Runnable NO_ACTION = () -> { };

    private static final String KEY_EXPANDED = "expanded";
    private static final long FULL_UNROLL_MILLIS = 200;

    private final View view;
    private final int width;
    private final long duration;
    private final String name;
    private boolean expanded;
    private Runnable hideAction = NO_ACTION;
    private Runnable onExpanded = NO_ACTION;
    private Runnable onCollapsed = NO_ACTION;

    private PanelState(View view, int width, int unrollWidth, boolean expanded, String name) {
        this.view = view;
        this.width = width;
        // Unrolling unrollWidth pixels takes FULL_UNROLL_MILLIS.
        this.duration = unrollWidth > 0 ? FULL_UNROLL_MILLIS * width / unrollWidth : 0;
        this.expanded = expanded;
        this.name = name;
    }

    /** The panel as saved in state, collapsed when there is none. */
    public static PanelState create(View view, int width, int unrollWidth, @Nullable Bundle state,
                                    String name) {
        return new PanelState(view, width, unrollWidth,
                state != null && state.getBoolean(KEY_EXPANDED), name);
    }

    public boolean isShown() {
        return expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isCollapsed() {
        return !expanded;
    }

    /** False when already shown. */
    public boolean show() {
        if (expanded) {
            return false;
        }
        expand();
        return true;
    }

    /** False when already hidden; otherwise collapses and then runs the hide action. */
    public boolean hide() {
        if (!expanded) {
            return false;
        }
        collapse();
        hideAction.run();
        return true;
    }

    /** Sets the action run after hide() and returns the one it replaces. */
    public Runnable swapHideAction(Runnable action) {
        Runnable previous = hideAction;
        hideAction = action;
        return previous;
    }

    public void expand() {
        if (!expanded) {
            expanded = true;
            slide(width, onExpanded);
        }
    }

    public void collapse() {
        if (expanded) {
            expanded = false;
            slide(-width, onCollapsed);
        }
    }

    /** Back to collapsed at once, without animation or listeners. */
    public void reset() {
        if (expanded) {
            expanded = false;
            view.animate().cancel();
            view.setTranslationX(view.getTranslationX() - direction() * width);
        }
    }

    public void saveState(Bundle state) {
        state.putBoolean(KEY_EXPANDED, expanded);
    }

    public void setOnExpandedListener(Runnable listener) {
        onExpanded = listener != null ? listener : NO_ACTION;
    }

    public void setOnCollapsedListener(Runnable listener) {
        onCollapsed = listener != null ? listener : NO_ACTION;
    }

    private void slide(int by, Runnable then) {
        view.animate().translationXBy(direction() * by).setDuration(duration).withEndAction(then);
    }

    // Panels come in from the start edge: right-to-left layouts move the other way.
    private static int direction() {
        return SdkCompat.isRtlLayout() ? -1 : 1;
    }

    @NonNull
    @Override
    public String toString() {
        return name + (expanded ? " expanded" : " collapsed");
    }
}
