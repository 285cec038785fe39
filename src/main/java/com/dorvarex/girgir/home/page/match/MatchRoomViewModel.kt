/*
 * Fetches room pages from HomeRepository and turns them into list rows. Refresh (ﻪ) asks for page
 * 1 through dataCallback, which replaces rawItems and posts the full row list. Load-more (ﶖ) asks
 * for page rawItems.size / 20 + 1 through fallbackCallback, which appends and posts only the new
 * rows; for example, 40 or 45 rooms both request page 3. Both callbacks copy hasMore from the
 * response, and that flag gates later load-more calls.
 */
package com.dorvarex.girgir.home.page.match

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.GirgirLiveplay
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.home.data.source.HomeRepository
import room.RoomData

class MatchRoomViewModel : BaseRoomListViewModel<RoomData>() {

    /**
     * Each room becomes a type-0 row.
     */
    override fun ﵔ(data: RoomData): MultiItemEntity = RoomItem(data)

    /**
     * Copies sid, title, cover and online count from each response entry.
     */
    fun ﰀ(roomList: Array<GirgirLiveplay.RoomInfoV2>): List<RoomData> =
        roomList.map { RoomData(it.sid, it.title, it.coverUrl, it.onlineCount) }

    fun ﻪ() = HomeRepository.instance.getRoomListV2(1, dataCallback)

    /**
     * 加载更多
     */
    fun ﶖ() {
        // Pages hold 20 rooms; with no more the load ends with nothing added.
        if (hasMore) HomeRepository.instance.getRoomListV2(rawItems.size / 20 + 1, fallbackCallback) else roomLiveData.postValue(emptyList())
    }

    /**
     * Replaces the stored rooms, so a refresh drops pages loaded earlier.
     */
    fun 泌(list: ArrayList<RoomData>) {
        rawItems.clear()
        rawItems.addAll(list)
    }

    /**
     * Stores the new rooms and posts only them as rows, which the fragment appends.
     */
    fun ﱲ(list: List<RoomData>) {
        rawItems.addAll(list)
        roomLiveData.postValue(list.map(::ﵔ))
    }

    /**
     * A failed page posts an empty list, so the fragment still stops its load-more spinner without
     * adding rows.
     */
    private val fallbackCallback: IDataCallback<GirgirLiveplay.GetRoomListV2Resp> =
        object : IDataCallback<GirgirLiveplay.GetRoomListV2Resp> {

            override fun onDataNotAvailable(code: Int, desc: String) = roomLiveData.postValue(emptyList())

            override fun onDataLoaded(data: GirgirLiveplay.GetRoomListV2Resp) {
                hasMore = data.hasMore
                ﱲ(ﰀ(data.roomList))
            }
        }

    private val dataCallback =
        object : IDataCallback<GirgirLiveplay.GetRoomListV2Resp> {
            // Observers get null on a failure and show the error with its retry.
            override fun onDataNotAvailable(code: Int, desc: String) = listLiveData.postValue(null)

            // The banner row first, then the rooms, or the empty row when there is none.
            override fun onDataLoaded(data: GirgirLiveplay.GetRoomListV2Resp) {
                hasMore = data.hasMore
                泌(ArrayList(ﰀ(data.roomList)))
                // Two banners and no rooms give [BannerItem, SectionItem]; no banners and three
                // rooms give three RoomItems.
                listLiveData.postValue(listOfNotNull(data.banners.takeIf { it.isNotEmpty() }?.let { BannerItem(it.toList()) }) +
                    rawItems.map(::ﵔ).ifEmpty { listOf(SectionItem()) })
            }
        }

    companion object
}
