/*
 * Snackbar close action that turns manual drag sorting off by making the owning adapter tear down
 * its drag controller.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.view.View;

class DisableDragListener implements View.OnClickListener {

    final DragController controller;

    DisableDragListener(DragController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        controller.adapter.updateDragHelper(false);
    }
}
