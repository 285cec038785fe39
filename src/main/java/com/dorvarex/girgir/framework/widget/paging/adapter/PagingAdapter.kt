/*
 * Shows a list handed in by submitData or submitList, replacing the previous items at once with a
 * full redraw. After every show, each load-state listener hears all three states as NotLoading
 * with the end reached. A listener waiting for a refresh to finish therefore fires right away.
 * Subclasses give the layout for each view type and bind each item. Click listeners receive the
 * adapter, the view and the holder's position at tap time.
 */
package com.dorvarex.girgir.framework.widget.paging.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.CombinedLoadStates
import androidx.paging.ItemSnapshotList
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope

/**
 * A list over paged data: each submitted page replaces the items shown. Taps on a row, on the
 * child views a subclass registers ([addChildClick]) and long presses on them go to the listeners
 * with the row's position.
 */
abstract class PagingAdapter<T : Any> : RecyclerView.Adapter<PagingAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Read by subclasses and by getData, and replaced by show.
     */
    protected var items: List<T> = emptyList()
    private val loadStateListeners = ArrayList<(CombinedLoadStates) -> Unit>()
    private var itemClick: ((PagingAdapter<*>, View, Int) -> Unit)? = null
    private var childClick: ((PagingAdapter<*>, View, Int) -> Unit)? = null
    private var longClick: ((PagingAdapter<*>, View, Int) -> Unit)? = null

    abstract fun getLayoutId(viewType: Int): Int

    abstract fun bind(holder: Holder, item: T)

    fun setOnItemClickListener(listener: (PagingAdapter<*>, View, Int) -> Unit) {
        itemClick = listener
    }

    fun setOnItemChildClickListener(listener: (PagingAdapter<*>, View, Int) -> Unit) {
        childClick = listener
    }

    fun setOnItemLongClickListener(listener: (PagingAdapter<*>, View, Int) -> Unit) {
        longClick = listener
    }

    fun addLoadStateListener(listener: (CombinedLoadStates) -> Unit) {
        loadStateListeners += listener
    }

    protected fun addChildClick(holder: Holder, view: View?) {
        // The position is read at tap time, so a row being removed reports -1 (NO_POSITION).
        view?.setOnClickListener { childClick?.invoke(this, it, holder.adapterPosition) }
        view?.setOnLongClickListener {
            longClick?.invoke(this, it, holder.adapterPosition)
            // Child long presses always report handled, even with no listener, so the press does
            // not reach the row.
            true
        }
    }

    fun getData(position: Int): T? = items.getOrNull(position)

    fun snapshot() = ItemSnapshotList(items)

    fun submitData(scope: CoroutineScope, data: PagingData<T>) = show(data.items)

    fun submitList(scope: CoroutineScope, list: List<T>) = show(list)

    protected open fun show(list: List<T>) {
        items = list
        notifyDataSetChanged()
        // true for endOfPaginationReached: no more pages to load.
        val done = LoadState.NotLoading(true)
        loadStateListeners.forEach { it(CombinedLoadStates(done, done, done)) }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false)).also { holder ->
            holder.itemView.setOnClickListener { itemClick?.invoke(this, it, holder.adapterPosition) }
            holder.itemView.setOnLongClickListener {
                longClick?.invoke(this, it, holder.adapterPosition)
                // The row consumes the long press only when a listener is set; without one, the
                // press stays unhandled.
                longClick != null
            }
        }

    override fun onBindViewHolder(holder: Holder, position: Int) = bind(holder, items[position])
}
