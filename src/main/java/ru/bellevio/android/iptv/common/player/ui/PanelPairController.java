/*
 * Coordinates a channel panel and a category panel that share one view. The constructor restores
 * both PanelState objects from an optional Bundle and shifts the view horizontally so collapsed
 * panels sit off screen, and saveState writes them back under the same keys. tryHide,
 * hideActivePanel and onBackPressed each check the category panel before the channel panel, so the
 * category panel is the outer one: back opens the channel panel and then the category panel, and
 * hiding closes the category panel first. hideActivePanel also wraps the category panel's hide
 * action with a PendingAction that closes the channel panel along with it.
 */
package ru.bellevio.android.iptv.common.player.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Controller for pair of channel and category panel.
 */
public class PanelPairController {
    private final PanelState channelPanel;
    private final PanelState categoryPanel;

    private static final String KEY_CATEGORY_STATE =
            PanelPairController.class.getSimpleName()+"_open1";
    private static final String KEY_CHANNEL_STATE =
            PanelPairController.class.getSimpleName()+"_open2";

    /**
     * Wraps the category panel's previous hide action. When run, it hides the channel panel if
     * shown, runs the wrapped action, and then puts the wrapped action back with swapHideAction,
     * so the wrapper takes effect once.
     */
    private class PendingAction implements Runnable {

        /**
         * Starts as PanelState.NO_ACTION, so run() does nothing extra before setAction is called.
         */
        private Runnable action = PanelState.NO_ACTION;

        public void setAction(Runnable action) {
            this.action = action;
        }

        @Override
        public void run() {
            if (channelPanel.isShown()) {
                channelPanel.hide();
            }

            action.run();

            categoryPanel.swapHideAction(action);
        }
    };

    public PanelPairController(final View view, final int listMargin,
                               final int popupWidth, final int channelLayoutWidth,
                               final int categoryLayoutWidth, final int unrollWidth,
                               @Nullable Bundle state, boolean uiLayout) {
        // The channel panel reads its saved state from KEY_CATEGORY_STATE and the category panel
        // reads from KEY_CHANNEL_STATE. saveState writes with the same pairing, so any change has
        // to be made in both places.
        channelPanel = PanelState.create(view, channelLayoutWidth,
                unrollWidth,
                state != null ? state.getBundle(KEY_CATEGORY_STATE) : null, "channel");

        categoryPanel = PanelState.create(view, categoryLayoutWidth,
                unrollWidth,
                state != null ? state.getBundle(KEY_CHANNEL_STATE) : null, "category");

        // Width of the collapsed panels that must be pushed off screen. Example: with category
        // width 200 and channel width 300, restored with only the category panel expanded, this
        // comes to 300.
        int invisibleCategoryPart = 0;

        if (state != null) {
            if (!categoryPanel.isExpanded()) {
                invisibleCategoryPart += categoryLayoutWidth;
            }
            if (!channelPanel.isExpanded()) {
                invisibleCategoryPart += channelLayoutWidth;
            }
        } else {
            // With no saved state, both panels count as collapsed, for example 200 + 300 = 500.
            invisibleCategoryPart += categoryLayoutWidth + channelLayoutWidth;
        }

        // When uiLayout is true, the view stays in place. Otherwise it is shifted left by the
        // hidden width in LTR, or placed at listMargin - popupWidth plus the hidden width in RTL.
        if (!uiLayout) {
            if (!SdkCompat.isRtlLayout()) {
                view.setTranslationX(-invisibleCategoryPart);
            } else {
                // RTL example: listMargin 20, popupWidth 800 and hidden width 500 give a
                // translation of -280.
                view.setTranslationX(listMargin - popupWidth + invisibleCategoryPart);
            }
        } else {
            view.setTranslationX(0);
        }
    }

    /**
     * Try to hide something (category list or channel panel).
     * @return true if hidden.
     */
    public boolean tryHide() {
        // Hides at most one panel per call, preferring the category panel. Returns the result of
        // panel.hide(), or false when neither panel is shown.
        PanelState panel;
        if (categoryPanel.isShown()) {
            panel = categoryPanel;
        } else if (channelPanel.isShown()) {
            panel = channelPanel;
        } else {
            return false;
        }

        return panel.hide();
    }

    public void hideActivePanel() {
        PanelState panel;
        if (categoryPanel.isShown()) {
            PendingAction runnable = new PendingAction();
            // The wrapper gets the hide action that swapHideAction hands back, so hiding the
            // category panel also chains into hiding the channel panel.
            runnable.setAction(categoryPanel.swapHideAction(runnable));

            panel = categoryPanel;
        } else if (channelPanel.isShown()) {
            panel = channelPanel;
        } else {
            return;
        }

        panel.hide();
    }

    public PanelState getChannelPanel() {
        return channelPanel;
    }

    public PanelState getCategoryPanel() {
        return categoryPanel;
    }

    /**
     * Each panel writes into its own fresh Bundle, which is then nested into state. The caller's
     * Bundle must be non-null.
     */
    public void saveState(Bundle state) {
        Bundle categoryState = new Bundle();
        channelPanel.saveState(categoryState);
        state.putBundle(KEY_CATEGORY_STATE, categoryState);

        Bundle channelState = new Bundle();
        categoryPanel.saveState(channelState);
        state.putBundle(KEY_CHANNEL_STATE, channelState);
    }

    /**
     * Returns false while the category panel is shown, leaving back handling to the caller.
     * Otherwise it opens the next panel outward, channel first and then category, and returns the
     * result of show().
     */
    public boolean onBackPressed() {
        if (categoryPanel.isShown()) {
            return false;
        }

        PanelState state;

        if (channelPanel.isShown()) {
            state = categoryPanel;
        } else {
            state = channelPanel;
        }

        return state.show();
    }
}
