// Stand-in for the app's backend (not available): the girgirLiveplay service — the room list from
// the "rooms" table (the rooms with a password left out) and its banners from "roomBanners".
package server

import com.girgir.proto.nano.GirgirLiveplay

object GirgirLiveplayService : Server.Service("girgirLiveplay") {
    private const val PAGE = 20

    init {
        on("getRoomListV2") { call ->
            call.loggedIn()
            val page = call.decode(GirgirLiveplay.GetRoomListV2Req()).page.coerceAtLeast(1)
            val rooms = Server.state.table("rooms").filter { it.optString("password").isEmpty() }
            GirgirLiveplay.GetRoomListV2Resp().apply {
                roomList = rooms.drop(PAGE * (page - 1)).take(PAGE).map {
                    GirgirLiveplay.RoomInfoV2().apply {
                        sid = it.optLong("sid")
                        title = it.optString("name")
                        coverUrl = it.optString("cover")
                        onlineCount = it.optJSONArray("members")?.length() ?: 0
                    }
                }.toTypedArray()
                hasMore = rooms.size > PAGE * page
                if (page == 1) banners = Server.state.table("roomBanners").map {
                    GirgirLiveplay.Banner().apply { imgUrl = it.optString("imgUrl"); jumpUrl = it.optString("jumpUrl") }
                }.toTypedArray()
            }
        }
    }
}
