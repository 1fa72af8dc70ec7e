package ru.bellevio.android.iptv.common.widget.recycler;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of a cursor list. ChannelsAdapter calls onClick when no item handler took the click.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void onClick(View v) {
    }
}
