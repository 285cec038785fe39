// Stand-in for the app's backend (not available): the girgirLiveplay service — the room list from
// the "rooms" table (locked ones too: the join asks their password) and its banners from "roomBanners"; a
// room's activities (its banner page) from "roomActivities" (rows without a sid are every room's); the
// date rooms (two seats) and the party rooms (more); a masked call's unlock gift (the "gifts" row marked maskUnlock);
// the chat's activities (type 1, its banner) and games (type 2) from "imGames" (type, id, name, icon, jumpUrl).
package server

import com.girgir.proto.nano.GirgirLiveplay

object GirgirLiveplayService : Server.Service("girgirLiveplay") {
    private const val PAGE = 20

    private fun rooms(call: Server.Call, date: Boolean) = Server.state.table("rooms")
        .filter { it.optString("password").isEmpty() && (it.optJSONArray("seats")?.length() == 2) == date }
        .drop(call.decode(GirgirLiveplay.GetRoomListByTypeReq()).offset)
        .map { GirgirLiveplay.RoomInfoV2().apply { sid = it.optLong("sid"); title = it.optString("name") } }.toTypedArray()

    init {
        on("getDateRoomList") { call -> GirgirLiveplay.GetDateRoomListResp().apply { roomInfoList = rooms(call, true) } }
        on("getPartyRoomList") { call -> GirgirLiveplay.GetPartyRoomListResp().apply { roomInfoList = rooms(call, false) } }
        // The search page's rooms: the rooms with the most members.
        on("getRecommendRoomForSearch") {
            GirgirLiveplay.GetRecommendRoomForSearchResp().apply {
                rooms = Server.state.table("rooms")
                    .sortedByDescending { it.optJSONArray("members")?.length() ?: 0 }.take(8)
                    .map { GirgirLiveplay.RecommendRoomInfoForSearch().apply { sid = it.optLong("sid"); imgUrl = it.optString("cover"); title = it.optString("name") } }.toTypedArray()
            }
        }
        on("getMaskedGiftInfo") { call ->
            call.loggedIn()
            val gift = Server.state.table("gifts").firstOrNull { it.optBoolean("maskUnlock") }
            GirgirLiveplay.GetMaskedGiftInfoResp().apply {
                unlockGift = gift?.let { GirgirLiveplay.MaskedUnlockGift().apply { giftId = it.optLong("propId"); giftPrice = it.optLong("price") } }
            }
        }
        on("queryIMGames") { call ->
            call.loggedIn()
            val type = call.decode(GirgirLiveplay.QueryIMGamesReq()).type
            GirgirLiveplay.QueryIMGamesResp().apply {
                details = Server.state.table("imGames").filter { it.optInt("type") == type }.map {
                    GirgirLiveplay.GameplayAndActivityDetail().apply { id = it.optLong("id"); name = it.optString("name"); icon = it.optString("icon"); jumpUrl = it.optString("jumpUrl") }
                }.toTypedArray()
            }
        }
        on("getRoomActivities") { call ->
            call.loggedIn()
            val sid = call.decode(GirgirLiveplay.GetRoomActivitiesReq()).sid
            val rows = Server.state.table("roomActivities").filter { !it.has("sid") || it.optLong("sid") == sid }
            GirgirLiveplay.GetRoomActivitiesResp().apply {
                url = rows.firstOrNull()?.optString("url").orEmpty()
                activityInfos = org.json.JSONArray(rows).toString()
            }
        }
        on("getRoomListV2") { call ->
            call.loggedIn()
            val page = call.decode(GirgirLiveplay.GetRoomListV2Req()).page.coerceAtLeast(1)
            val rooms = Server.state.table("rooms")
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
