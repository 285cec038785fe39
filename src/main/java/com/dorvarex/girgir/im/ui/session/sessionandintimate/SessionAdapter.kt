package com.dorvarex.girgir.im.ui.session.sessionandintimate

import com.dorvarex.girgir.framework.widget.paging.adapter.PagingAdapter
import com.dorvarex.girgir.framework.widget.paging.adapter.RefreshState
import com.dorvarex.girgir.im.ui.session.data.SessionItemData
import com.dorvarex.girgir.im.ui.session.holder.IMBannerItemHolder
import com.dorvarex.girgir.im.ui.session.holder.SessionBaseHolder
import androidx.paging.PagingData
import kotlinx.coroutines.CoroutineScope

/**
 * The session list: the entry rows added since the last submit ([addItem]), then the sessions;
 * [refresh] shows them. Each row is drawn by the holder of its type; a type without a holder is
 * left out. The banner row's holder is the list's own.
 */
class SessionAdapter(holders: Array<out SessionBaseHolder>) : PagingAdapter<SessionItemData>() {
    private val holders: List<SessionBaseHolder> = holders.toList() + IMBannerItemHolder()
    private var sessions: List<SessionItemData> = emptyList()
    private val entries = ArrayList<SessionItemData>()
    private val refreshListeners = ArrayList<(RefreshState) -> Unit>()
    private var fromDialog = false

    private fun holderOf(type: Int) = holders.firstOrNull { it.itemType == type }

    /** The list shows in the room's sessions dialog. */
    fun setFromDialog(fromDialog: Boolean) {
        this.fromDialog = fromDialog
        holders.forEach { it.fromDialog = fromDialog }
    }

    fun addOnRefreshStateListener(listener: (RefreshState) -> Unit) {
        refreshListeners += listener
    }

    /** New sessions; the entry rows are added again after it, and [notify] shows them at once. */
    fun submitPagingData(scope: CoroutineScope, data: PagingData<out SessionItemData>, notify: Boolean) {
        show(data.items)
        if (notify) refresh()
    }

    override fun show(list: List<SessionItemData>) {
        sessions = list
        entries.clear()
    }

    fun addItem(item: SessionItemData) {
        entries += item
    }

    fun refresh() {
        items = (entries + sessions).filter { holderOf(it.getItemType()) != null }
        notifyDataSetChanged()
        refreshListeners.forEach { it(RefreshState.Finished) }
    }

    /** Changes the row at [position] with [change] and redraws it with [payload]. */
    fun updateItem(position: Int, payload: Int, change: (SessionItemData) -> Unit) {
        getData(position)?.let(change)
        notifyItemChanged(position, payload)
    }

    override fun getItemViewType(position: Int) = items[position].getItemType()

    override fun getLayoutId(viewType: Int) = holderOf(viewType)!!.layoutId

    override fun bind(holder: Holder, item: SessionItemData) {
        val itemHolder = holderOf(item.getItemType())!!
        itemHolder.bind(holder.itemView, item)
        itemHolder.childViewIds.forEach { addChildClick(holder, holder.itemView.findViewById(it)) }
    }
}
