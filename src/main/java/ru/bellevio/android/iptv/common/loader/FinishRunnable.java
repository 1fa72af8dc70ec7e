/*
 * Runnable that calls finish on the TvgObserver given at construction, each time it runs.
 */
package ru.bellevio.android.iptv.common.loader;

public final class FinishRunnable implements Runnable {
   public final TvgObserver target;
   @Override
   public final void run() {
      target.finish();
   }
   public FinishRunnable(TvgObserver target) {
      this.target = target;
   }
}
