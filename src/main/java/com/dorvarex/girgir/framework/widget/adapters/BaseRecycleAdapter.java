package com.dorvarex.girgir.framework.widget.adapters;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

/** A RecyclerView adapter over a list of T; each holder binds the item of its position. */
public abstract class BaseRecycleAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context context;
    private final List<T> data = new ArrayList<>();

    public BaseRecycleAdapter(Context context) {
        this.context = context;
    }

    /** Shows list in place of the items (none when it is null). */
    public void setNewData(List<T> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    /** The item at position, or null past the end. */
    public T getData(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bind(position);
    }
}
