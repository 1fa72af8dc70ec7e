/*
 * Adapts a PlaylistEntry to CancelSignal, so isStopped reports true whenever that loader's
 * background load has been canceled.
 */
package ru.bellevio.android.iptv.common.loader;

import lib.core.util.common.CancelSignal;

public final class CancellationCheck implements CancelSignal {
   public final PlaylistEntry loader;
   @Override
   public final boolean isStopped() {
      return this.loader.isLoadInBackgroundCanceled();
   }
   public CancellationCheck(PlaylistEntry loader) {
      this.loader = loader;
   }
}
