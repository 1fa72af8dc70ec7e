/*
 * Runs on the UI thread each refresh tick: it updates the fragment's shared now, then rebinds
 * every day page so progress advances.
 */
package ru.bellevio.android.iptv.common.tvg;

class RefreshTask implements Runnable {
    final ProgramScheduleFragment owner;
    RefreshTask(ProgramScheduleFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.now = System.currentTimeMillis();
        ProgramScheduleFragment.ProgramPagerAdapter.refreshAll(owner.pagerAdapter);
    }
}
