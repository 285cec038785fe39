// Stand-in for the voice groups' backend (not available): familySvcSquare.getSquareInfo, the group
// square's banners (the "squareBanners" rows: id, imageUrl, jumpUrl) and notices (the "squareNotices"
// rows' html), for a logged-in caller.
package server

import com.duowan.voice.family.protocol.service.nano.FamilySvcSquare

object FamilySquareService : Server.Service("familySvcSquare") {
    init {
        on("getSquareInfo") { call ->
            call.loggedIn()
            FamilySvcSquare.GetSquareInfoResp().apply {
                banners = Server.state.table("squareBanners").map {
                    FamilySvcSquare.SquareBanner().apply { id = it.optLong("id"); imageUrl = it.optString("imageUrl"); jumpUrl = it.optString("jumpUrl") }
                }.toTypedArray()
                notices = Server.state.table("squareNotices").map { it.optString("html") }.toTypedArray()
            }
        }
    }
}
