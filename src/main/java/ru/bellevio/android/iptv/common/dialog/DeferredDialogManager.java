/*
 * Shows dialog fragments only while the host is resumed and holds back a show request until
 * resume() otherwise. Callers must forward pause() and resume() from their host's lifecycle;
 * resumed starts false, so shows before the first resume() are deferred. Each show is skipped if a
 * fragment with the same tag is already attached, so repeated requests don't stack duplicates.
 */
package ru.bellevio.android.iptv.common.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.bellevio.android.iptv.common.CommonUtils;

public class DeferredDialogManager {

    private final FragmentManager fragmentManager;
    private boolean resumed;
    /**
     * Only the latest deferred request is kept; an earlier pending one is overwritten and never
     * shown.
     */
    private Runnable pendingShow;

    public DeferredDialogManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void pause() {
        this.resumed = false;
    }

    public void resume() {
        this.resumed = true;
        if (pendingShow != null) {
            pendingShow.run();
            pendingShow = null;
        }
    }

    public void show(DialogFragment dialogFragment) {

        showOrDefer(dialogFragment, false, dialogFragment.getClass().getSimpleName());
    }

    public void showOrDefer(DialogFragment fragment, boolean allowStateLoss, String tag) {
        if (resumed) {
            if (fragmentManager.findFragmentByTag(tag) == null) {
                CommonUtils.showDialogWithTag(fragmentManager, fragment, allowStateLoss, tag);
            }
        } else {
            pendingShow = new Runnable() {
                @Override
                public void run() {
                    showIfAbsent(DeferredDialogManager.this, fragment, allowStateLoss, tag);
                }
            };
        }
    }

    static void showIfAbsent(DeferredDialogManager manager, DialogFragment fragment, boolean allowStateLoss, String tag) {
        if (manager.fragmentManager.findFragmentByTag(tag) == null) {
            CommonUtils.showDialogWithTag(manager.fragmentManager, fragment, allowStateLoss, tag);
        }
    }
}
