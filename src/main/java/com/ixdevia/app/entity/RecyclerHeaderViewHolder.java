/*
 * Minimal RecyclerView view holder that only keeps the item view it is given.
 */
package com.ixdevia.app.entity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerHeaderViewHolder extends RecyclerView.ViewHolder {
    public RecyclerHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
