/*
 * Picks each row's binder by the type that typeOf gives its item. Binders are indexed by
 * getItemType, the row's layout is inflated from the matched binder, and onBind fills the row with
 * payloads set to null. Replacing items redraws the whole list.
 */
package com.dorvarex.girgir.framework.widget.paging.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.framework.widget.paging.simple.SimpleItemBinder

/** A list whose rows are bound by the binder registered for each item's type ([typeOf]). */
class BinderAdapter<T : Any>(
    val fragmentManager: FragmentManager?,
    private val typeOf: (T) -> Int,
    binders: List<SimpleItemBinder<out T>>
) : RecyclerView.Adapter<ItemHelper>() {
    /**
     * When two binders share a type, only the last is kept. A type with no binder makes getValue
     * throw NoSuchElementException.
     */
    private val binders = binders.associateBy { it.getItemType() }
    var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var onChildClick: ((android.view.View, Any) -> Unit)? = null
    var onItemClick: ((T) -> Unit)? = null

    override fun getItemViewType(position: Int) = typeOf(items[position])

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemHelper(
        LayoutInflater.from(parent.context).inflate(binders.getValue(viewType).getLayoutId(), parent, false), this
    ).apply { itemView.setOnClickListener { if (adapterPosition >= 0) onItemClick?.invoke(items[adapterPosition]) } }

    override fun onBindViewHolder(holder: ItemHelper, position: Int) {
        @Suppress("UNCHECKED_CAST")
        (binders.getValue(holder.itemViewType) as SimpleItemBinder<T>).onBind(holder, items[position], null)
    }
}
