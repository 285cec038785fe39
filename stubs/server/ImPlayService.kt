// Stand-in for the app's backend (not available): findYouImPlay, the chat session list's entry rows.
// The ad row is the first "sessionAds" row (id, skipLink, title, icon); the banners the "imBanners"
// rows (id, imageUrl, jumpUrl); customer service shows to the users of the "customerService" rows
// (uid, title, content; a row without uid is for everyone); the group square to the users of the
// "groupSquare" rows (uid). queryGuardRankList pages the "guards" rows (uid guards targetUid) whose endTime has not passed.
package server

import com.girgir.proto.svc.implay.nano.Implay
import org.json.JSONObject

object ImPlayService : Server.Service("findYouImPlay") {
    private fun forCaller(table: String, uid: Long): JSONObject? =
        Server.state.table(table).firstOrNull { !it.has("uid") || it.optLong("uid") == uid }

    init {
        on("querySessionItemAd") { call ->
            val row = forCaller("sessionAds", call.loggedIn())
            Implay.FetchSessionItemAdResp().apply {
                fakeAdBean = row?.let {
                    Implay.FakeAdBean().apply {
                        id = it.optLong("id"); skipLink = it.optString("skipLink"); title = it.optString("title"); icon = it.optString("icon")
                    }
                }
            }
        }
        on("getImBannerList") { call ->
            val req = call.decode(Implay.GetBannerListReq())
            Implay.GetBannerListResp().apply {
                banners = Server.state.table("imBanners").take(req.count).map {
                    Implay.ImBanner().apply { id = it.optLong("id"); imageUrl = it.optString("imageUrl"); jumpUrl = it.optString("jumpUrl") }
                }.toTypedArray()
            }
        }
        on("getCustomerServiceData") { call ->
            val row = forCaller("customerService", call.loggedIn())
            Implay.GetCustomerServiceResp().apply {
                showImTabEntrance = row != null; title = row?.optString("title") ?: ""; content = row?.optString("content") ?: ""
            }
        }
        on("getGroupChatEnter") { call ->
            Implay.GetGroupChatEnterResp().apply { show = forCaller("groupSquare", call.loggedIn()) != null }
        }
        on("queryGuardRankList") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Implay.QueryGuardRankListReq())
            val (mine, other) = if (req.type == 1) "targetUid" to "uid" else "uid" to "targetUid"
            val all = GirgirGuardService.guards().filter { it.optLong(mine) == uid }.mapNotNull { Server.state.user(it.optLong(other)) }
            val page = all.drop((req.page - 1) * req.size).take(req.size)
            Implay.QueryGuardRankListResp().apply {
                users = page.map { GirgirUserService.userInfo(it, uid) }.toTypedArray()
                total = all.size
                hasMore = req.page * req.size < all.size
            }
        }
    }
}
