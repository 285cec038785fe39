/*
 * Binds match-list rows after the base binding runs. The row is chosen by its runtime class: room
 * rows get title, online count and cover, and banner rows get one image view per banner. Section
 * rows and other types keep only the base binding.
 */
package com.dorvarex.girgir.home.page.match

import android.graphics.Paint
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.home.R
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import room.RoomData

class MatchRoomListAdapter(data: List<MultiItemEntity>?) : BaseRoomListAdapter(data) {
    fun ﯠ(helper: BaseViewHolder, item: RoomData) {
        helper.itemView.findViewById<TextView>(R.id.match_room_title).text = item.title
        // The online count gets the 人 suffix, so 12 shows as "12人".
        helper.itemView.findViewById<TextView>(R.id.match_room_online).text = "${item.onlineCount}人"
        GlideUtilsKt.loadImage(helper.itemView.findViewById(R.id.match_room_cover), item.coverUrl)
    }

    private var paint: Paint = Paint()

    final override fun convert(helper: BaseViewHolder, item: MultiItemEntity?) {
        super.convert(helper, item)
        when (item) {
            is RoomItem -> item.滑()?.let { ﯠ(helper, it) }
            is BannerItem -> helper.itemView.findViewById<LinearLayout>(R.id.match_room_banners).apply {
                // Recycled holders keep their old images, so they are cleared before adding;
                // without this, banners would pile up on each rebind.
                removeAllViews()
                item.滑()?.forEach { banner -> addView(ImageView(context).also { GlideUtilsKt.loadImage(it, banner.imgUrl) }) }
            }
        }
    }

    override fun 器(): Int = R.layout.home_match_room_item
    fun 易(): Paint = paint
}
