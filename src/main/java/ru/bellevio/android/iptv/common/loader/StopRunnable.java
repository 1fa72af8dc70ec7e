/*
 * Runnable that calls stop on the TvgObserver given at construction, each time it runs.
 */
package ru.bellevio.android.iptv.common.loader;

public final class StopRunnable implements Runnable {
   public final TvgObserver target;
   @Override
   public final void run() {
      target.stop();
   }
   public StopRunnable(TvgObserver target) {
      this.target = target;
   }
}
