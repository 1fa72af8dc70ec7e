/*
 * Batch callback that passes the dragged holder to the drag controller's listener. clearView
 * schedules it only when a listener was set.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import androidx.recyclerview.widget.RecyclerView;

class DragFinishedRunnable implements Runnable {

    final RecyclerView.ViewHolder holder;
    final DragController.DragCallback callback;

    DragFinishedRunnable(DragController.DragCallback callback, RecyclerView.ViewHolder holder) {
        this.callback = callback;
        this.holder = holder;
    }

    @Override
    public void run() {
        callback.controller.listener.onDragFinished(holder);
    }
}
