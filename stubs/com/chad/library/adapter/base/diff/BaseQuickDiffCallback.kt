// Stand-in for BaseRecyclerViewAdapterHelper 2.x (JitPack only, not available): a DiffUtil callback
// from the adapter's old list to a new one.
package com.chad.library.adapter.base.diff

import androidx.recyclerview.widget.DiffUtil

abstract class BaseQuickDiffCallback<T>(val newList: List<T>?) : DiffUtil.Callback() {
    var oldList: List<T> = emptyList()

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        areItemsTheSame(oldList[oldItemPosition], newList!![newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        areContentsTheSame(oldList[oldItemPosition], newList!![newItemPosition])

    protected abstract fun areItemsTheSame(oldItem: T, newItem: T): Boolean

    protected abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean
}
