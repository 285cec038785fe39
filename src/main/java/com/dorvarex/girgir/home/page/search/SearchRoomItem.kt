/*
 * Wraps a nullable search room record as list item type 101, apart from users' 102.
 */
package com.dorvarex.girgir.home.page.search

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.GirgirSearch

class SearchRoomItem(var roomInfo: GirgirSearch.SearchRoomInfo?) : MultiItemEntity {
    override fun getItemType(): Int = 101
}
