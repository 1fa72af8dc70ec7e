/*
 * Forwards each click on a view to the import fragment's showErrorMessage, passing the clicked
 * view.
 */
package ru.bellevio.android.iptv.common;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {

  public ViewClickListener(ImportPlaylistFragment delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void onClick(View view) {
    delegate.showErrorMessage(view);
  }

  public final ImportPlaylistFragment delegate;
}
