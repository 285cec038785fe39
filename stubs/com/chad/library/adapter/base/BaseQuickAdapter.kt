// Stand-in for BaseRecyclerViewAdapterHelper 2.x (JitPack only, not available): a RecyclerView
// adapter over a list of items bound by convert(), whose holders report taps on their registered
// child views to the OnItemChildClickListener and taps on the row to the OnItemClickListener. It has no load-more row.
package com.chad.library.adapter.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(@LayoutRes private val layoutResId: Int, data: List<T>? = null) :
    RecyclerView.Adapter<K>() {

    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    var data: MutableList<T> = data?.toMutableList() ?: ArrayList()
        private set

    var onItemChildClickListener: OnItemChildClickListener? = null
        private set

    /** The view the list shows while it has no items (kept; this stand-in does not draw it). */
    var emptyView: View? = null

    val loadMoreViewCount: Int get() = 0

    val loadMoreViewPosition: Int get() = data.size

    fun setNewData(data: List<T>?) {
        this.data = data?.toMutableList() ?: ArrayList()
        notifyDataSetChanged()
    }

    fun addData(newData: Collection<T>) {
        data.addAll(newData)
        notifyItemRangeInserted(data.size - newData.size, newData.size)
    }

    fun getItem(position: Int): T? = data.getOrNull(position)

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    var onItemClickListener: OnItemClickListener? = null
        private set

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    @JvmName("showEmptyView")
    fun setEmptyView(view: View?) {
        emptyView = view
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        onItemChildClickListener = listener
    }

    /**
     * Does nothing here; the library's loadMoreFail shows its load-more row in the failed state.
     */
    open fun loadMoreFail() {}

    /**
     * Counts only the items, while the library also counts header, footer, load-more and
     * empty-view rows.
     */
    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K =
        onCreateDefViewHolder(parent, viewType).also { holder ->
            holder.adapter = this
            holder.itemView.setOnClickListener { view ->
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(this, view, position)
            }
        }

    @Suppress("UNCHECKED_CAST")
    protected open fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): K =
        BaseViewHolder(getItemView(layoutResId, parent)) as K

    protected fun getItemView(@LayoutRes layoutResId: Int, parent: ViewGroup?): View =
        LayoutInflater.from(parent!!.context).inflate(layoutResId, parent, false)

    override fun onBindViewHolder(holder: K, position: Int) = convert(holder, data[position])

    override fun onBindViewHolder(holder: K, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) onBindViewHolder(holder, position) else convertPayloads(holder, getItem(position), payloads)
    }

    protected abstract fun convert(helper: K, item: T)

    protected open fun convertPayloads(helper: K, item: T?, payloads: MutableList<Any>) {}
}
