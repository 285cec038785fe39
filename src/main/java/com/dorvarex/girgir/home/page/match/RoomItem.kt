/*
 * Wraps a possibly null room as a row of item type 0, which takes one grid column and opens its
 * room when tapped.
 */
package com.dorvarex.girgir.home.page.match

import com.chad.library.adapter.base.entity.MultiItemEntity
import room.RoomData

class RoomItem(data: RoomData?) : MultiItemEntity {
    override fun getItemType(): Int = 0

    private var roomData: RoomData? = data

    fun 滑(): RoomData? = roomData
}
