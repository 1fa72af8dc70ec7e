/*
 * Fades a view in or out over 500 ms and tracks the intended visibility while the fade runs.
 * During an animation, overrideVisible holds the target and is cleared on end or cancel. As a
 * result, getState and isShown report SHOWING or HIDING mid-fade and fall back to the view's real
 * isShown otherwise. The show callback runs at fade start and the hide callback at fade end.
 * Either one runs at once when the request already matches the current state.
 */
package ru.bellevio.android.iptv.common.player.ui;

import android.animation.Animator;
import android.view.View;

/**
 * View animating visibility utility.
 */
public class ViewVisibilityAnimator {

    private static final Runnable NO_OP = new Runnable() {
        @Override
        public void run() {
        }
    };
    private final View view;

    /** Not null if in animation. */
    private Boolean overrideVisible;

    private Runnable hideAction = NO_OP;
    private Runnable showAction = NO_OP;

    private ViewVisibilityAnimator(View view) {
        this.view = view;
    }

    public static ViewVisibilityAnimator of(View view) {
        return new ViewVisibilityAnimator(view);
    }


    public enum VisibilityState {
        HIDE, SHOWING, SHOW, HIDING
    }

    public VisibilityState getState() {
        if (overrideVisible != null) {
            return overrideVisible ? VisibilityState.SHOWING : VisibilityState.HIDING;
        }

        return view.isShown() ? VisibilityState.SHOW : VisibilityState.HIDE;
    }

    public boolean isShown() {
        if (overrideVisible != null) {
            return overrideVisible;
        }

        return view.isShown();
    }

    public ViewVisibilityAnimator setHideAction(Runnable action) {
        hideAction = action;
        return this;
    }

    public ViewVisibilityAnimator setShowAction(Runnable action) {
        showAction = action;
        return this;
    }

    public boolean setVisible(final boolean visible) {
        // A request that matches isShown, including an in-flight target, starts no animation. It
        // just runs the matching callback and returns false.
        if (isShown() != visible) {
            // Stops any fade in progress so the new one animates alpha from the view's current
            // value.
            view.animate().cancel();

            view.animate().alpha(visible ? 1 : 0).setDuration(500)
                    .setListener(new Animator.AnimatorListener() {

                        private void applyVisibility(boolean isVisible) {
                            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                            view.setEnabled(isVisible);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // When showing, the view is made visible and enabled at alpha 0 before
                            // the fade, and then showAction runs.
                            if (visible) {
                                view.setAlpha(0);
                                applyVisibility(true);

                                showAction.run();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The null check skips the work after a cancel, because
                            // onAnimationCancel has already cleared the field. On a finished hide,
                            // hideAction runs before the view becomes GONE and disabled.
                            if (overrideVisible != null) {
                                if (!visible) {
                                    hideAction.run();
                                    applyVisibility(false);
                                }
                                overrideVisible = null;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            overrideVisible = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

            // Set after the listener is attached, so isShown reports the target right away.
            // Returning true reports that a fade began.
            overrideVisible = visible;
            return true;
        } else {
            if (visible) {
                showAction.run();
            } else {
                hideAction.run();
            }
        }

        return false;
    }
}
