/*
 * AsyncTaskLoader base that keeps the last successful data and routes each LoaderResult to
 * deliverData or deliverError.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class ResultLoader extends AsyncTaskLoader {

   private Object cachedData = null;
   /**
    * True from forceLoad until a result arrives or the loader resets, so onStartLoading does not
    * start a second load.
    */
   private boolean loadStarted = false;
   public abstract void deliverError(Object object);
   public abstract void deliverData(Object object);

   public ResultLoader(Context context) {
      super(context);
   }

   @Override
   public void deliverResult(Object o) {
      LoaderResult result = (LoaderResult) o;
      this.loadStarted = false;
      if (result.getError() == null) {
         Object data = result.getData();
         this.cachedData = data;
         this.deliverData(data);
      } else {
         // On error cachedData keeps its previous value, so a later start redelivers it.
         this.deliverError(result.getError());
      }

   }

   @Override
   protected void onReset() {
      this.loadStarted = false;
      this.cachedData = null;
   }

   @Override
   protected void onStartLoading() {
      // Cached data is redelivered without reloading.
      Object data = this.cachedData;
      if (data != null) {
         this.deliverData(data);
      } else if (!this.loadStarted) {
         this.loadStarted = true;
         this.forceLoad();
      }

   }
}
