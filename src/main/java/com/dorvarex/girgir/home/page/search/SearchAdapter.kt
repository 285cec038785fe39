/*
 * Renders mixed search results as user rows (item type 102) and room rows (item type 101), each
 * with its own layout. convert casts each item by its reported type and binds it. Clicks are
 * forwarded to one optional listener with the uid or sid and holder.adapterPosition, which is read
 * when the click happens.
 */
package com.dorvarex.girgir.home.page.search

import android.view.View
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.GirgirSearch
import com.dorvarex.girgir.framework.widget.image.RoundCornerImageView
import com.dorvarex.girgir.home.R

class SearchAdapter(data: List<MultiItemEntity>?) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

    private var listener: OnViewClickListener? = null

    init {
        // convert assumes type 102 is a SearchUserItem and 101 a SearchRoomItem; any other class
        // reporting those types throws ClassCastException.
        addItemType(102, R.layout.home_item_search_user)
        addItemType(101, R.layout.home_item_search_room)
    }

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity?) {
        when (item?.getItemType()) {
            // A null userInfo or roomInfo returns before binding, so that row is left unbound.
            102 -> bindUser(holder, (item as SearchUserItem).userInfo ?: return)
            101 -> bindRoom(holder, (item as SearchRoomItem).roomInfo ?: return)
            else -> {

            }
        }
    }

    private fun bindUser(holder: BaseViewHolder, info: GirgirSearch.SearchUserInfo) {
        // A SearchUserInfo without a nested userInfo binds nothing, not even the click handlers.
        info.userInfo?.run {
            holder.setText(R.id.txt_name, nick)
            holder.getView<View>(R.id.root_container).setOnClickListener {
                // adapterPosition is read at click time, so it reflects the row's current position
                // rather than its position at bind time.
                listener?.onUserClick(holder.adapterPosition, uid)
            }
            holder.getView<View>(R.id.fl_follow).setOnClickListener {
                listener?.onFollowClick(holder.adapterPosition, uid)
            }
        }
    }

    private fun bindRoom(holder: BaseViewHolder, info: GirgirSearch.SearchRoomInfo) {
        bindRoomTitle(holder, info)
        bindRoomCover(holder, info)
        // Clicks use the sid captured from this bind's info.
        holder.getView<View>(R.id.layout_room_info)
            .setOnClickListener { listener?.onRoomClick(holder.adapterPosition, info.sid) }
    }

    private fun bindRoomTitle(holder: BaseViewHolder, info: GirgirSearch.SearchRoomInfo) {
        holder.setText(R.id.txt_title, info.title)
        holder.setText(R.id.txt_id, info.sid.toString())
    }

    private fun bindRoomCover(holder: BaseViewHolder, info: GirgirSearch.SearchRoomInfo) {
        holder.getView<RoundCornerImageView>(R.id.cover)
            .loadRoundCornerImage(info.roomCoverInfo.imgUrl, null, 9999f, true)
    }

    interface OnViewClickListener {
        fun onRoomClick(position: Int, sid: Long)
        fun onFollowClick(position: Int, uid: Long)
        fun onUserClick(position: Int, uid: Long)
    }

    /**
     * Replaces any earlier listener; null makes every row click do nothing.
     */
    fun attachListener(listener: OnViewClickListener?) {
        this.listener = listener
    }

}
