package com.dorvarex.girgir.framework.widget.paging.adapter

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A row's views for its binder; a tap on a child view registered with addChildClick goes to the
 * adapter's child-click listener with the row's item.
 */
class ItemHelper(view: View, private val adapter: BinderAdapter<*>) : RecyclerView.ViewHolder(view) {
    val fragmentManager: FragmentManager? get() = adapter.fragmentManager

    fun <V : View> getView(@IdRes id: Int): V = itemView.findViewById(id)

    fun setText(@IdRes id: Int, text: CharSequence?) = getView<TextView>(id).setText(text)

    fun setTextRes(@IdRes id: Int, @StringRes res: Int) = getView<TextView>(id).setText(res)

    fun setVisibility(@IdRes id: Int, visibility: Int) {
        getView<View>(id).visibility = visibility
    }

    fun setGone(@IdRes id: Int) = setVisibility(id, View.GONE)

    fun addChildClick(@IdRes id: Int) = getView<View>(id).setOnClickListener { view ->
        if (adapterPosition != RecyclerView.NO_POSITION) adapter.onChildClick?.invoke(view, adapter.items[adapterPosition])
    }

    fun addChildClicks(@IdRes vararg ids: Int) = ids.forEach { addChildClick(it) }
}
