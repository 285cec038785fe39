package com.dorvarex.girgir.home.page.match

import android.graphics.Paint
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import room.RoomData

class MatchRoomListAdapter(data: List<MultiItemEntity>?) : BaseRoomListAdapter(data) {
    external fun ﯠ(helper: BaseViewHolder, item: RoomData)

    /**
     * A single Paint is created with the adapter and kept for its whole life.
     */
    private var paint: Paint = Paint()

    /**
     * Declared final, so subclasses cannot change how items are bound.
     */
    final override external fun convert(helper: BaseViewHolder, item: MultiItemEntity?)

    override external fun 器(): Int
    external fun 易(): Paint
}
