package com.dorvarex.girgir.home.page.match

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.GirgirLiveplay
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import room.RoomData

class MatchRoomViewModel : BaseRoomListViewModel<RoomData>() {

    /**
     * Each RoomData becomes one list entity.
     */
    override external fun ﵔ(data: RoomData): MultiItemEntity

    external fun ﰀ(roomList: Array<GirgirLiveplay.RoomInfoV2>): List<RoomData>

    external fun ﻪ()

    /**
     * 加载更多
     */
    external fun ﶖ()

    external fun 泌(list: ArrayList<RoomData>)

    external fun ﱲ(list: List<RoomData>)

    /**
     * Both callbacks are created once per view model and reused for every request.
     */
    private val fallbackCallback: IDataCallback<GirgirLiveplay.GetRoomListV2Resp> =
        object : IDataCallback<GirgirLiveplay.GetRoomListV2Resp> {

            override external fun onDataNotAvailable(code: Int, desc: String)

            override external fun onDataLoaded(data: GirgirLiveplay.GetRoomListV2Resp)
        }

    private val dataCallback =
        object : IDataCallback<GirgirLiveplay.GetRoomListV2Resp> {
            override external fun onDataNotAvailable(code: Int, desc: String)

            override external fun onDataLoaded(data: GirgirLiveplay.GetRoomListV2Resp)
        }

    companion object
}
