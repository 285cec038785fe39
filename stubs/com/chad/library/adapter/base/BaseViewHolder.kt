// Stand-in for BaseRecyclerViewAdapterHelper 2.x (JitPack only, not available): the item holder;
// a tap on a child view registered with addOnClickListener goes to its adapter's
// OnItemChildClickListener with the item's position.
package com.chad.library.adapter.base

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    internal var adapter: BaseQuickAdapter<*, *>? = null

    fun <T : View> getView(@IdRes viewId: Int): T = itemView.findViewById(viewId)

    fun setText(@IdRes viewId: Int, text: CharSequence?): BaseViewHolder = apply { getView<android.widget.TextView>(viewId).text = text }

    fun addOnClickListener(@IdRes viewId: Int): BaseViewHolder {
        itemView.findViewById<View>(viewId)?.setOnClickListener { view ->
            val adapter = adapter ?: return@setOnClickListener
            if (adapterPosition != RecyclerView.NO_POSITION) adapter.onItemChildClickListener?.onItemChildClick(adapter, view, adapterPosition)
        }
        return this
    }
}
