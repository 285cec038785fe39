package com.dorvarex.girgir.framework.widget.adapters;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

/** A row of a BaseRecycleAdapter; bind shows the item of its position. */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(int position);
}
